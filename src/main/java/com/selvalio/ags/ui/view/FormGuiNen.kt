package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.PtyBus
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.data.ViewOrigin
import com.selvalio.ags.data.ViewShow
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.net.UIQueueSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag

object FormGuiNen {
    /** 1 lượt gửi form — chứa đủ thông tin để gửi (qua HostClient) và mở lại tab khi lỗi. */
    data class Luot(
        val path: String,
        val ten: String,
        val body: Map<String, Any?>,           // nội dung form
        val nhap: Map<String, Any?>,           // bản sao nếu lỗi → mở lại tab để nhập lại
        val conv: String,                      // cid
        val chu: String,
        val convDong: String,                  // khoá hộp thư (reportClose sau khi thành công)
        val tab: ViewItem?,                    // tab nguồn → "mở lại" khi lỗi
        val appCtx: Context,                   // applicationContext
        val target: ConvTarget,
        val session: AGSSession,
        val mockFail: String? = null,          // demo: giả lập lỗi
    )

    data class FormGuiLoi(
        val ten: String,
        val loi: String,
        val tab: ViewItem?,
    )

    // scope sống nguyên vòng đời app (singleton). SupervisorJob: 1 lượt lỗi không kéo các lượt khác.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // path đang gửi → chặn double-tap.
    val dangGui = mutableSetOf<String>()
    // path → bản nhập của lượt gửi lỗi.
    val hong = mutableMapOf<String, Map<String, Any?>>()

    private val _loiHien = MutableStateFlow<FormGuiLoi?>(null)
    val loiHien: StateFlow<FormGuiLoi?> = _loiHien.asStateFlow()

    /** Bắt đầu 1 lượt gửi. Lỗi → đặt loiHien để hiện lỗi và cho mở lại tab nguồn. */
    fun gui(l: Luot) {
        /**
         * Marked busy before launch, so the path counts as sending from the moment gui returns;
         * the finally block clears it on success, failure or cancellation.
         */
        dangGui.add(l.path)
        scope.launch {
            try {
                FormGuiThuTu.chay(l.path, l.body, l.nhap, l.conv, l.chu) { p, req ->
                    if (l.mockFail != null) {
                        // In mock mode nothing is sent: only a step whose path ends in "inject"
                        // fails, and every other step returns as if it succeeded.
                        if (p.endsWith("inject")) throw Exception(l.mockFail)
                        return@chay
                    }
                    // gửi JSON (Map/List đệ quy → JSONObject/JSONArray).
                    val bodyStr = toJsonObject(req).toString()
                    // Scope runs on Main.immediate, so the network post is moved to IO.
                    withContext(Dispatchers.IO) {
                        HostClient(l.appCtx, l.session, l.target).rawPost(p, bodyStr)
                    }
                }
                // Success drops any input saved by an earlier failed attempt on this path.
                hong.remove(l.path)
                // đóng hộp thư sau khi thành công (chỉ thật, không mock).
                if (l.convDong.isNotEmpty() && l.mockFail == null) {
                    UIQueueSync.reportClose(l.appCtx, l.session, l.target, l.convDong, l.path)
                }
            } catch (t: Throwable) {
                // Keeps the input so reopening the form can refill it.
                hong[l.path] = l.nhap
                // A null or blank exception message falls back to a fixed text. A later failure
                // replaces the error currently shown.
                _loiHien.value = FormGuiLoi(l.ten, t.message?.takeIf { it.isNotBlank() } ?: "Lỗi gửi form", l.tab)
            } finally {
                dangGui.remove(l.path)
            }
        }
    }

    fun dismissLoi() { _loiHien.value = null }
    fun moLai(loi: FormGuiLoi) {
        _loiHien.value = null
        // Without a source tab, only the error is dismissed.
        val tab = loi.tab ?: return
        ViewerCenter.open(tab)
        val g = tab.origin as? ViewOrigin.Remote
        // Non-remote origins send empty url and path.
        PtyBus.viewShow.tryEmit(ViewShow(tab.name, tab.ext, tab.kind, tab.size, g?.url ?: "", g?.path ?: "", tab.content, tab.goto, tab.conv, tab.title, tab.heThong, tab.study))
    }

    // map body → JSONObject raw (đệ quy Map/List).
    internal fun toJsonObject(map: Map<*, *>): org.json.JSONObject {
        val o = org.json.JSONObject()
        // Null keys are skipped; other keys become strings.
        map.forEach { (k, v) -> if (k != null) o.put(k.toString(), toJsonValue(v)) }
        return o
    }
    internal fun toJsonValue(v: Any?): Any = when (v) {
        // JSONObject.NULL keeps the key present instead of removing it.
        null -> org.json.JSONObject.NULL
        is org.json.JSONObject, is org.json.JSONArray, is Boolean, is Number, is String -> v
        is Map<*, *> -> toJsonObject(v)
        is Iterable<*> -> org.json.JSONArray().apply { v.forEach { put(toJsonValue(it)) } }
        is Array<*> -> org.json.JSONArray().apply { v.forEach { put(toJsonValue(it)) } }
        else -> v.toString()
    }
}

/**
 * Hộp báo khi gửi form chạy ngầm bị lỗi: [FormGuiNen] đẩy lỗi về khi form không gửi được; hộp này
 * kèm nút “Mở lại form” để mở lại chính form đó. Không hiện gì khi không có lỗi.
 */
@Composable
fun FormGuiNenDialog() {
    val loi by FormGuiNen.loiHien.collectAsState()
    // With no error, return before the effect and dialog are composed, so nothing is shown and
    // nothing vibrates.
    val l = loi ?: return
    // Có lỗi để báo → rung phản hồi xúc giác một lần cho mỗi lỗi.
    val haptic = LocalHapticFeedback.current
    // Keyed on the error itself, so recomposing the dialog does not vibrate again; only a new
    // error value in loiHien restarts the effect.
    LaunchedEffect(l) { haptic.performHapticFeedback(HapticFeedbackType.LongPress) }
    AlertDialog(
        // Đóng → bỏ trạng thái lỗi.
        onDismissRequest = { FormGuiNen.dismissLoi() },
        title = { Text("Form chưa gửi được") },
        text = { Text("Chưa gửi được form ${l.ten}: ${l.loi}") },
        // Nút “Mở lại form”: chỉ hiện khi biết tab gốc.
        confirmButton = {
            if (l.tab != null) {
                // Without a tab, the confirm slot stays empty and only “Đóng” is offered.
                TextButton(
                    onClick = { FormGuiNen.moLai(l) },
                    modifier = Modifier.testTag("nút Mở lại form ở hộp báo gửi form lỗi"),
                ) { Text("Mở lại form") }
            }
        },
        dismissButton = {
            TextButton(onClick = { FormGuiNen.dismissLoi() }) { Text("Đóng") }
        },
        modifier = Modifier.testTag("hộp báo gửi form lỗi / mở lại form"),
        containerColor = Color(0xFF1C1C1E),
        titleContentColor = Color.White,
        textContentColor = Color.White.copy(alpha = .88f),
    )
}
