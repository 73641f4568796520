package com.selvalio.ags.net

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Kênh LỆNH về máy. Luồng: poll `/api/app/lenh?nen=android`
 *  (mã cần gia hạn phiên → refreshMe; lỗi mạng im lặng). Lệnh được chọn
 *  → hiện dialog cho tới khi chủ bấm Đã hiểu → xác nhận lên máy chủ. */
object LenhMay {
    /**
     * Main.immediate means daHieu, _dangHien and pollJob change on the main thread, and only the
     * HTTP calls hop to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var appCtx: Context? = null
    private var sessionRef: AGSSession? = null
    private var pollJob: Job? = null
    private val daHieu = mutableSetOf<Int>() // id các lệnh đã hiểu trong phiên

    /** Lệnh đang hiện (dialog); null khi không có. */
    private val _dangHien = MutableStateFlow<LenhMayLogic.Muc?>(null)
    val dangHien: StateFlow<LenhMayLogic.Muc?> = _dangHien.asStateFlow()

    /** Chỉ poll khi app ở foreground. */
    @Volatile
    private var inForeground = true

    fun setForeground(fg: Boolean) { inForeground = fg }

    /** Bắt đầu poll mỗi 10 giây.
     *  Gọi lại khi job còn chạy → không tạo thêm. */
    fun start(ctx: Context, session: AGSSession) {
        appCtx = ctx.applicationContext
        sessionRef = session
        // ctx and session are set again even when the loop is already running, so a later start
        // swaps the session inside the same loop.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                sessionRef?.let { s ->
                    if (inForeground && s.isSignedIn()) hoi(s)
                } // KHÔNG hỏi ở nền
                // The delay comes after the query, so the first query runs at once. The real
                // period is 10s plus the request time, which can be up to 15s.
                delay(10_000L)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        sessionRef = null
        // A new start begins with an empty set, so ids acknowledged in the old session can show
        // again.
        daHieu.clear()
        _dangHien.value = null
    }

    /** DEBUG test trọn luồng: nạp 1 dialog cục bộ (id ảo) — KHÔNG đụng mạng,
     *  KHÔNG đụng daHieu/ack. Chỉ chạy khi BuildConfig.DEBUG. */
    fun debugSeed(noiDung: String) {
        if (!BuildConfig.DEBUG) return
        _dangHien.value = LenhMayLogic.Muc(999999, "thong_bao", noiDung)
    }

    /** Chủ bấm Đã hiểu → xác nhận lên MÁY CHỦ. */
    fun onDaHieu() {
        val cur = _dangHien.value ?: return
        // The id goes into daHieu before the dialog clears, so pickNotice skips it on the next
        // poll even if the ack fails. idsToRetryAck can then send it again.
        daHieu.add(cur.id)
        _dangHien.value = null
        // After stop() the id is still recorded, but no ack is sent.
        val s = sessionRef ?: return
        scope.launch {
            ack(cur.id, s)
            hoi(s) // poll ngay → lệnh xếp sau hiện tiếp
        }
    }

    private suspend fun hoi(session: AGSSession) {
        val ctx = appCtx ?: return
        if (!session.isSignedIn()) return
        val (code, body) = withContext(Dispatchers.IO) {
            runCatching {
                val url = AGSAuthConfig.endpoint(ctx, "api/app/lenh?nen=android")
                val req = session.http.authorizedBuilder(url).get().build()
                // callTimeout 15s: mạng treo không giữ coroutine lấy lệnh.
                val c = session.http.client.newBuilder()
                    .callTimeout(15, TimeUnit.SECONDS).build()
                c.newCall(req).execute().use { r -> r.code to (r.body?.string() ?: "") }
            }.getOrNull()
        } ?: return // mạng nghẽn → im lặng, vòng sau hỏi tiếp
        // This is checked before the 200 test, so the refresh case wins for any status code.
        if (LenhMayLogic.shouldForceRefresh(code, body)) {
            session.refreshMe(true) // gia hạn phiên → vòng poll sau hỏi lại
            return
        }
        if (code != 200) return
        val list = LenhMayLogic.parseLenh(body)
        val moi = LenhMayLogic.pickNotice(list, daHieu)
        if (moi != null) {
            if (_dangHien.value != moi) _dangHien.value = moi
        } else if (_dangHien.value?.id != 999999) {
            // DEBUG: dialog giả (id ảo 999999) KHÔNG bị đè bởi poll.
            _dangHien.value = null // lệnh thường rút khỏi danh sách
        }
        // Gửi lại xác nhận cho các lệnh mà LenhMayLogic chọn từ danh sách và daHieu.
        LenhMayLogic.idsToRetryAck(list, daHieu).forEach { ack(it, session) }
    }

    private suspend fun ack(id: Int, session: AGSSession) {
        val ctx = appCtx ?: return
        // Any failure is swallowed, and success is not tracked here. Retries come only from
        // idsToRetryAck in hoi.
        withContext(Dispatchers.IO) {
            runCatching {
                val url = AGSAuthConfig.endpoint(ctx, "api/app/lenh/nhan")
                val body = JSONObject()
                    .put("id", id).put("trang_thai", "xong").put("ghi_chu", "đã hiểu")
                    .toString()
                val req = session.http.authorizedBuilder(url)
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                session.http.client.newCall(req).execute().close()
            } // lỗi mạng → bỏ qua
        }
    }
}

/** Hộp hiện lệnh [LenhMay.dangHien] đè lên mọi tab; chỉ nút Đã hiểu ([LenhMay.onDaHieu]) đóng được. */
@Composable
fun HopLenhMay() {
    val muc by LenhMay.dangHien.collectAsState()
    muc?.let { m ->
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(m.noiDung, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp)
                Button(
                    onClick = { LenhMay.onDaHieu() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RoundedCornerShape(10.dp),
                    content = ComposableSingletonsLenhMayKt.acknowledgeLabel,
                )
            }
        }
    }
}
