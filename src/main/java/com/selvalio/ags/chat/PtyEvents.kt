package com.selvalio.ags.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.selvalio.ags.agsmem.AgsmemKQLogic
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewShow
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.AgsLog
import com.selvalio.ags.util.str
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kênh sự kiện của MỘT máy (WebSocket `ws/events` trên host): tập hội thoại đang chạy và đang rảnh,
 * cờ đã đồng bộ, và lệnh hiện/ẩn viewer từ host (chuyển sang [PtyBus]). Lấy qua [PtyPool.get].
 *
 * Frame host gửi (id hội thoại dạng chuỗi hoặc số):
 * - `{"type":"state","running":[…],"idle":[…]}`: thay cả hai tập; từ đó [synced] = true.
 * - `{"type":"view.show", …các trường của ViewShow}` → [PtyBus.viewShow].
 * - `{"type":"view.hide","conv":"<id>"}` → [PtyBus.viewHide].
 * - `agsmem:ket-qua` (kết quả chắt AGSMem) → [PtyBus.agsmemKQ].
 * - `turn.sync`, `ags-free`, `don-tuyen` (theo hội thoại) → [turnStop], [agsFree], [donTuyen].
 */
class PtyEvents(
    private val appContext: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
) {
    val turnStop = TurnStopState()
    val agsFree = AgsFreeState()
    val donTuyen = AgsDonTuyenState()

    private val _running = MutableStateFlow<Set<String>>(emptySet())
    val running: StateFlow<Set<String>> = _running.asStateFlow()

    private val _idle = MutableStateFlow<Set<String>>(emptySet())
    val idle: StateFlow<Set<String>> = _idle.asStateFlow()

    /** Đã nhận trạng thái của máy trên kết nối hiện tại; mất kết nối → false. */
    private val _synced = MutableStateFlow(false)
    val synced: StateFlow<Boolean> = _synced.asStateFlow()

    private val client = session.http.client.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val handler = Handler(Looper.getMainLooper())
    private val generation = AtomicInteger(0)
    private var socket: WebSocket? = null
    @Volatile private var wanted = false
    private var retry = 0
    private val bgName: String get() = "pty.${target.cacheKey}"

    fun connect() {
        wanted = true
        // Nối lại sau ConvStream (priority 0) khi app về trước, theo BgPolicy.resumeOrder.
        AppBackground.register(AppBackground.Client(bgName, 1, ::close, ::resume, { socket != null }))
        open()
    }

    fun stop() {
        wanted = false
        AppBackground.unregister(bgName)
        close()
    }

    private fun resume() { if (wanted) { retry = 0; open() } }

    private fun close() {
        generation.incrementAndGet()
        socket?.close(1000, null); socket = null
        _synced.value = false
    }

    private fun open() {
        close()
        val gen = generation.get()
        val url = HostClient(appContext, session, target).restUrlPublic("ws/events")
        val req = runCatching { ConvStream.buildRequest(appContext, session, target, url) }
            .getOrElse { AgsLog.e("PTY url $url", it); return }
        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (gen == generation.get()) handle(text)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { lost(gen) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                AgsLog.d("PTY ${target.cacheKey} lỗi: ${t.message}")
                lost(gen)
            }
        })
    }

    private fun lost(gen: Int) {
        if (gen != generation.get()) return
        _synced.value = false
        if (!wanted) return
        retry += 1
        handler.postDelayed({ if (wanted && gen == generation.get()) open() }, ConvStream.backoff(retry))
    }

    private fun handle(text: String) {
        val o = runCatching { JSONObject(text) }.getOrElse { return }
        when (o.str("type")) {
            "state" -> {
                retry = 0
                val run = ids(o.optJSONArray("running"))
                val idle = ids(o.optJSONArray("idle"))
                // Cuộc đang chạy mà chưa rảnh = đang làm việc: ghi mốc cho thứ tự "làm gần nhất".
                val now = System.currentTimeMillis()
                for (id in run - idle) lastWork["${target.cacheKey}#$id"] = now
                _running.value = run
                _idle.value = idle
                _synced.value = true
            }
            "view.show" -> PtyBus.viewShow.tryEmit(ViewShow.parse(o))
            "view.hide" -> PtyBus.viewHide.tryEmit(o.str("conv"))
            "agsmem:ket-qua" -> AgsmemKQLogic.parseEvent(o)?.let { PtyBus.agsmemKQ.tryEmit(target to it) }
            else -> turnStop.ingest(o) || agsFree.ingest(o) || donTuyen.ingest(o)
        }
    }

    private fun ids(a: JSONArray?): Set<String> =
        (0 until (a?.length() ?: 0)).map { a!!.get(it).toString() }.toSet()

    companion object {
        /** Lần làm việc gần nhất (ms) của hội thoại, khoá `"<cacheKey>#<convId>"`. */
        val lastWork: MutableMap<String, Long> = ConcurrentHashMap()
    }
}
