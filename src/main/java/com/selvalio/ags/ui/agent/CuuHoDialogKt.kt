/*
 * Polls a host-side login job until it finishes, then either continues through tao or reports
 * failure through loiDangNhap. Most of the MutableState parameters are only passed on to those two
 * functions, and the loop itself reads only phien.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

// Theo dõi job đăng nhập mỗi 1,5 giây cho đến khi job kết thúc hoặc phiên đổi.
internal suspend fun theoDoi(
    phien: MutableState<String>,
    client: HostClient,
    project: AGSProject,
    scope: CoroutineScope,
    nha: MutableState<CuuHoNha?>,
    man: MutableState<CuuHoMan>,
    oNhap: MutableState<String>,
    convMoi: MutableState<Int>,
    canhBao: MutableState<List<String>>,
    agyman: MutableState<String>,
    tepAgy: MutableState<String>,
    onDismiss: () -> Unit,
    onOpen: (AGSConversation) -> Unit,
    bao: MutableState<String>,
    baoLoi: MutableState<Boolean>,
    canLinkMoi: MutableState<Boolean>,
    cauLoi: MutableState<String>,
    link: MutableState<String>,
    dangGui: MutableState<Boolean>,
) {
    // The job id is captured once, so changing phien to start a new session makes the loop exit at
    // its next check.
    val j = phien.value
    while (j.isNotEmpty() && j == phien.value) {
        try {
            val st = lay(client, "api/llm/dangnhap?job=$j")
            // Any other state, including a missing one, falls through to the delay and another
            // poll.
            when (st.optString("state")) {
                "done" -> {
                    // optString yields an empty string when tep_moi is absent.
                    val tepMoi = st.optString("tep_moi")
                    tao(project, scope, nha, man, oNhap, client, convMoi, canhBao,
                        agyman, tepAgy, onDismiss, onOpen, bao, baoLoi, canLinkMoi, cauLoi,
                        tep = tepMoi)
                    return
                }
                "canceled", "error" -> {
                    loiDangNhap(link, phien, dangGui, nha, bao, baoLoi, canLinkMoi,
                        st.optString("error"))
                    return
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the general catch below.
            throw e
        } catch (e: Exception) {
            // 404: job không còn trên host → báo phiên đã hết; lỗi khác thì thử lại.
            if (e is HostClient.HostException && e.code == 404) {
                loiDangNhap(link, phien, dangGui, nha, bao, baoLoi, canLinkMoi, "Phiên đăng nhập đã hết.")
                return
            }
        }
        // Other exceptions also reach this pause and are retried.
        delay(1500)
    }
}
