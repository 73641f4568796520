/*
 * Functions that switch the dialog between its guide and paste screens and run network work on the
 * caller's coroutine scope, with all shared state held in MutableState holders the caller passes
 * in. The Job kept in viec lets reopening the guide cancel earlier login work. Each send sets
 * dangGui before it launches. Each catch rethrows CancellationException, so a cancelled coroutine
 * stops without being reported as an error.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun moHuongDan(
    scope: CoroutineScope, nha: MutableState<CuuHoNha?>, viec: MutableState<Job?>,
    man: MutableState<CuuHoMan>, bao: MutableState<String>, baoLoi: MutableState<Boolean>,
    canLinkMoi: MutableState<Boolean>, oNhap: MutableState<String>,
    dangGui: MutableState<Boolean>, link: MutableState<String>,
    client: HostClient, phien: MutableState<String>, project: AGSProject,
    convMoi: MutableState<Int>, canhBao: MutableState<List<String>>, agyman: MutableState<String>,
    tepAgy: MutableState<String>, onDismiss: () -> Unit, onOpen: (AGSConversation) -> Unit,
    cauLoi: MutableState<String>,
) {
    val n = nha.value ?: return
    // Cancel any earlier coroutine so only one layLink or theoDoi runs at a time. viec gets a new
    // job only on the oauth path below.
    viec.value?.cancel()
    man.value = CuuHoMan.HUONG_DAN; noi(bao, baoLoi, "")
    canLinkMoi.value = false; oNhap.value = ""; dangGui.value = false
    // Without oauth the screen is still reset, but no coroutine starts and viec keeps the
    // cancelled job.
    if (!n.oauth) return
    // Chưa có link thì xin link mới, có rồi thì theo dõi phiên đăng nhập.
    viec.value = scope.launch {
        // An empty link means none has been fetched yet, so request one; otherwise follow the
        // session already started.
        if (link.value.isEmpty()) {
            layLink(bao, baoLoi, client, link, phien, dangGui, nha, canLinkMoi, project, scope, man,
                oNhap, convMoi, canhBao, agyman, tepAgy, onDismiss, onOpen, cauLoi, n)
        } else {
            theoDoi(phien, client, project, scope, nha, man, oNhap, convMoi, canhBao, agyman,
                tepAgy, onDismiss, onOpen, bao, baoLoi, canLinkMoi, cauLoi, link, dangGui)
        }
    }
}

private fun moDan(
    man: MutableState<CuuHoMan>, bao: MutableState<String>, baoLoi: MutableState<Boolean>,
    dangGui: MutableState<Boolean>,
) {
    man.value = CuuHoMan.DAN; noi(bao, baoLoi, ""); dangGui.value = false
}

private fun xong(
    scope: CoroutineScope, nha: MutableState<CuuHoNha?>, oNhap: MutableState<String>,
    project: AGSProject, man: MutableState<CuuHoMan>, client: HostClient,
    convMoi: MutableState<Int>, canhBao: MutableState<List<String>>, agyman: MutableState<String>,
    tepAgy: MutableState<String>, onDismiss: () -> Unit, onOpen: (AGSConversation) -> Unit,
    bao: MutableState<String>, baoLoi: MutableState<Boolean>, canLinkMoi: MutableState<Boolean>,
    cauLoi: MutableState<String>, phien: MutableState<String>,
    link: MutableState<String>, dangGui: MutableState<Boolean>,
) {
    val n = nha.value ?: return
    val v = oNhap.value.trim()
    // Blank or whitespace-only input does nothing and shows no message.
    if (v.isEmpty()) return
    // Without oauth the trimmed input goes straight to tao, with no coroutine started here.
    if (!n.oauth) {
        tao(project, scope, nha, man, oNhap, client, convMoi, canhBao, agyman,
            tepAgy, onDismiss, onOpen, bao, baoLoi, canLinkMoi, cauLoi, v)
        return
    }
    // An empty phien means there is no login job to attach the link to, so report that the session
    // has ended.
    if (phien.value.isEmpty()) {
        loiDangNhap(link, phien, dangGui, nha, bao, baoLoi, canLinkMoi,
            "Phiên đăng nhập đã hết."); return
    }
    dangGui.value = true; noi(bao, baoLoi, "Đang xử lý link…")
    scope.launch {
        try {
            // The pasted URL is sent together with the job id held in phien.
            val body = org.json.JSONObject().put("url", v).put("job", phien.value)
            gui(client, "api/llm/dangnhap/dan", body)
            // On success dangGui stays true; only the failure branch clears it here.
            noi(bao, baoLoi, "Đã nhận link — đang chờ lưu tài khoản…")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            dangGui.value = false; noi(bao, baoLoi, e.message ?: "", true)
        }
    }
}

private fun thuAgyman(
    scope: CoroutineScope, dangGui: MutableState<Boolean>, bao: MutableState<String>,
    baoLoi: MutableState<Boolean>, tepAgy: MutableState<String>, client: HostClient,
    agyman: MutableState<String>,
) {
    dangGui.value = true; noi(bao, baoLoi, "Đang thêm vào agyman…")
    scope.launch {
        try {
            val body = org.json.JSONObject().put("tep", tepAgy.value)
            val r = gui(client, "api/cuu-ho/agyman", body, 150)
            // optString gives "" for a missing key, so a reply without agyman takes the error
            // branch.
            agyman.value = r.optString("agyman")
            if (agyman.value == "ok") noi(bao, baoLoi, "Đã thêm vào agyman ✓")
            else noi(bao, baoLoi,
                r.optJSONArray("canh_bao")?.optString(0) ?: "Chưa thêm được.", true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            noi(bao, baoLoi, e.message ?: "", true)
        }
        // Runs after success or a handled failure, but not after cancellation, since that
        // exception is rethrown.
        dangGui.value = false
    }
}
