/*
 * Helpers for a rescue dialog whose state lives in Compose MutableState holders. Each get/set pair
 * reads or writes one holder's value, and `noi` sets a message together with its error flag. `lay`
 * and `gui` run HostClient requests on the IO dispatcher and parse the reply as a JSONObject. On
 * login failure, `loiDangNhap` clears the link and session, reports an error and allows a new
 * link. `moChat` hands the created conversation to the caller.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun getTepAgy(tepAgy: MutableState<String>): String = tepAgy.value

private fun setTepAgy(tepAgy: MutableState<String>, value: String) { tepAgy.value = value }

// id cuộc chat cứu hộ vừa tạo (<= 0: chưa có)
private fun getConvMoi(convMoi: MutableState<Int>): Int = convMoi.value

private fun setConvMoi(convMoi: MutableState<Int>, value: Int) { convMoi.value = value }

private fun getCauLoi(cauLoi: MutableState<String>): String = cauLoi.value

private fun setCauLoi(cauLoi: MutableState<String>, value: String) { cauLoi.value = value }

private fun getViec(viec: MutableState<Job?>): Job? = viec.value

private fun setViec(viec: MutableState<Job?>, value: Job?) { viec.value = value }

private fun getDangGui(dangGui: MutableState<Boolean>): Boolean = dangGui.value

private fun setDangGui(dangGui: MutableState<Boolean>, value: Boolean) { dangGui.value = value }

/**
 * Always writes both holders, so a plain message (loi defaults to false) also clears an earlier
 * error flag.
 */
private fun noi(
    bao: MutableState<String>,
    baoLoi: MutableState<Boolean>,
    chu: String,
    loi: Boolean = false
) { setBao(bao, chu); setBaoLoi(baoLoi, loi) }

/** GET path (chạy trên luồng IO) → JSONObject. */
private suspend fun lay(client: HostClient, path: String): JSONObject =
    JSONObject(withContext(Dispatchers.IO) { client.rawGet(path) })

/** POST path với body, chờ tối đa `cho` → JSONObject. */
private suspend fun gui(client: HostClient, path: String, than: JSONObject, cho: Int = 60): JSONObject =
    JSONObject(withContext(Dispatchers.IO) { client.rawPostSlow(path, than.toString(), cho) })

/** Đăng nhập lỗi: xoá link/phiên, báo lỗi và cho phép tạo link mới. */
private fun loiDangNhap(
    link: MutableState<String>, phien: MutableState<String>, dangGui: MutableState<Boolean>,
    nha: MutableState<CuuHoNha>,
    bao: MutableState<String>, baoLoi: MutableState<Boolean>, canLinkMoi: MutableState<Boolean>,
    chu: String
) {
    // Both the link and the session are emptied, and the sending flag is turned off, so no earlier
    // login state survives the failure.
    setLink(link, "")
    setPhien(phien, ""); setDangGui(dangGui, false)
    // An empty error text falls back to a fixed default message, so the user never sees a blank
    // error.
    var c = if (chu.isEmpty()) "\u0110\u0103ng nh\u1eadp ch\u01b0a th\u00e0nh c\u00f4ng." else chu
    // The ANTIGRAVITY provider gets a fixed explanation instead of any error text that contains
    // "project_id".
    if (getNha(nha) == CuuHoNha.ANTIGRAVITY && c.contains("project_id")) {
        c = "Gmail n\u00e0y ch\u01b0a t\u1eebng d\u00f9ng Antigravity. M\u1edf Antigravity \u0111\u0103ng nh\u1eadp Gmail n\u00e0y m\u1ed9t l\u1ea7n r\u1ed3i b\u1ea5m th\u1eed l\u1ea1i."
    }
    noi(bao, baoLoi, c, true)
    setCanLinkMoi(canLinkMoi, true)
}

// Mở cuộc chat cứu hộ vừa tạo (nếu có) và đóng dialog.
private fun moChat(project: AGSProject, onDismiss: () -> Unit, onOpen: (AGSConversation) -> Unit, convMoi: MutableState<Int>) {
    // A stored id of zero or below means no conversation was created, so the method returns
    // without closing the dialog.
    val cid = getConvMoi(convMoi); if (cid <= 0) return
    onDismiss()
    // Only the id comes from the state and the project id from `project`; the other two fields are
    // fixed.
    onOpen(AGSConversation(cid, project.id, "mam-x", "\uD83D\uDEDF C\u1EE9u h\u1ED9"))
}
