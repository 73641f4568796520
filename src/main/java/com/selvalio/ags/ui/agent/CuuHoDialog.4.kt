/*
 * Asks the host for a login link for one house, first installing and starting the bridge if the
 * status call says it is missing or stopped. Every failure goes through loiDangNhap and returns
 * early, so theoDoi only starts once a non-empty link is stored.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Xin link đăng nhập cho nhà [n]: cài/bật cầu nối nếu cần, chờ link rồi theo dõi phiên. */
private suspend fun layLink(
    bao: MutableState<String>, baoLoi: MutableState<Boolean>,
    client: HostClient, link: MutableState<String>, session: MutableState<String>,
    dangGui: MutableState<Boolean>, nha: MutableState<CuuHoNha>,
    canLinkMoi: MutableState<Boolean>, project: AGSProject, scope: CoroutineScope,
    man: MutableState<CuuHoMan>, oNhap: MutableState<String>, convMoi: MutableState<Int>,
    canhBao: MutableState<List<String>>, agyman: MutableState<String>, tepAgy: MutableState<String>,
    onDismiss: () -> Unit, onOpen: (AGSConversation) -> Unit,
    cauLoi: MutableState<String>, n: CuuHoNha,
) {
    try {
        noi(bao, baoLoi, "Đang chuẩn bị…")
        // Máy nhà cài và bật cầu nối trước nếu chưa có.
        val nao = lay(client, "api/llm/nao")
        if (!nao.optBoolean("da_cai")) {
            // The install request is sent once and then polled every 2 s. The loop has no attempt
            // limit and ends only on "done" or a non-empty error.
            gui(client, "api/llm/nao/cai", JSONObject())
            while (true) {
                delay(2000)
                val td = lay(client, "api/llm/nao/cai")
                if (td.optString("error").isNotEmpty()) {
                    loiDangNhap(link, session, dangGui, nha, bao, baoLoi, canLinkMoi,
                        td.optString("error")); return
                }
                if (td.optBoolean("done")) break
            }
        }
        // The "song" flag comes from the status read before any install, so the bridge is started
        // whenever that first reading said it was off.
        if (!nao.optBoolean("song")) gui(client, "api/llm/nao/bat", JSONObject())
        val phien = gui(client, "api/llm/dangnhap", JSONObject().put("nha", n.id)) as JSONObject
        // The job id is saved before polling because the status query below and theoDoi both read
        // session.value.
        session.value = phien.optString("job")
        // Hỏi lại tối đa 30 lần, mỗi lần cách 1s, cho tới khi có link.
        var link0 = phien.optString("url")
        var tm = 0
        // If the first reply already holds a url, the loop is skipped. Otherwise it waits at most
        // about 30 s (30 × 1 s) before giving up.
        while (link0.isEmpty() && tm < 30) {
            delay(1000)
            val st = lay(client, "api/llm/dangnhap?job=${session.value}")
            if (st.optString("state") == "error") {
                loiDangNhap(link, session, dangGui, nha, bao, baoLoi, canLinkMoi,
                    st.optString("error")); return
            }
            link0 = st.optString("url"); tm++
        }
        if (link0.isEmpty()) {
            loiDangNhap(link, session, dangGui, nha, bao, baoLoi, canLinkMoi,
                "chưa lấy được link đăng nhập"); return }
        link.value = link0
        noi(bao, baoLoi, "")

        theoDoi(session, client, project, scope, nha, man, oNhap, convMoi, canhBao, agyman, tepAgy,
            onDismiss, onOpen, bao, baoLoi, canLinkMoi, cauLoi, link, dangGui)
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        // A null message becomes an empty error text.
        loiDangNhap(link, session, dangGui, nha, bao, baoLoi, canLinkMoi, e.message ?: "")
    }
}
