/*
 * Keeps one conversation's output stream open over an OkHttp WebSocket, routes each incoming JSON
 * message by its type to parsers and callbacks, and sends prompts, keys, pastes, history requests,
 * resizes and pin claims back over the same socket. connect() starts the lifecycle, and
 * doConnect() then builds each new socket, tagged with a fresh generation number. Every close or
 * reconnect bumps that number, so any parse or callback still queued from an older socket sees a
 * mismatch and is dropped. Heavy parsing runs on one background thread, and results are posted to
 * the main looper, where the callbacks, timers, resize bookkeeping and GotmuxRefitController calls
 * live. State, status text, display mode and pin state are published as StateFlows.
 */
package com.selvalio.ags.chat

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.gotmux.Clock
import com.selvalio.ags.chat.gotmux.GotmuxConnect
import com.selvalio.ags.chat.gotmux.GotmuxFlags
import com.selvalio.ags.chat.gotmux.GotmuxLogic
import com.selvalio.ags.chat.gotmux.GotmuxRefitController
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.net.AuthHostPolicy
import com.selvalio.ags.net.DeviceId
import com.selvalio.ags.net.GateAuth
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.net.HostDangNhap
import com.selvalio.ags.chat.gominal.GominalCoTT
import com.selvalio.ags.chat.gominal.GominalKhungDai
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvalio.ags.ui.speak.VoiceContract
import com.selvalio.ags.util.AgsLog
import com.selvalio.ags.util.str
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebSocket đến output stream của 1 hội thoại.
 *
 * Gán callback [onOutput]/[onPromptAccepted]/[onSuspend]/[onBgResumed]/[onNewSocket]/[onReady]
 * (screen_cells callbacks onScreenCells/onHistoryCells/onOutputSeq/onUpdateProgress) TRƯỚC [connect].
 */
class ConvStream(
    internal val appContext: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
    private val convId: Int,
) {
    /**
     * Lifecycle published through state. Failed is set by an invalid URL, a not_running or error
     * message, or a terminal connect failure, and HostChuaDangNhap is set when the upgrade is
     * refused with 401 or 403.
     */
    enum class State { Idle, Connecting, Live, Failed, HostChuaDangNhap }

    /**
     * Unknown after each new socket. It becomes Gotmux on the first screen_cells or an accepted
     * ready, and that mode changes how keys, pastes, output and resize retries behave.
     */
    enum class DisplayMode { Unknown, Gotmux }

    /**
     * Internal so that code outside this class in the module, such as the socket listener, can
     * drive the state directly.
     */
    internal val _state = MutableStateFlow(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    internal val _statusText = MutableStateFlow<String?>(null)
    val statusText: StateFlow<String?> = _statusText.asStateFlow()

    private val _displayMode = MutableStateFlow(DisplayMode.Unknown)
    val displayMode: StateFlow<DisplayMode> = _displayMode.asStateFlow()

    /**
     * Counts the JSON text length for screen_cells, history_cells and gominal packets, but the
     * decoded byte count for output. It is never reset on reconnect.
     */
    @Volatile var bytesReceived: Long = 0L
        private set

    /**
     * A non-null value blocks scheduleReconnect and foreground reconnects. Only doConnect clears
     * it.
     */
    internal val _notRunningWhy = MutableStateFlow<String?>(null)
    val notRunningWhy: StateFlow<String?> = _notRunningWhy.asStateFlow()

    /**
     * Assign these callbacks before connect(). Each one is invoked on the main looper after a
     * generation check.
     */
    @JvmField var onOutput: ((data: ByteArray, raw: Boolean) -> Unit)? = null
    @JvmField var onPromptAccepted: ((promptId: Int) -> Unit)? = null

    /** Parse ngoài main, gọi trên main. */
    @JvmField var onScreenCells: ((GotmuxLogic.Snapshot) -> Unit)? = null
    @JvmField var onHistoryCells: ((GotmuxLogic.HistoryChunk) -> Unit)? = null
    /**
     * Nothing in this class invokes this callback, while outputSeq is still counted separately.
     */
    @JvmField var onOutputSeq: ((seq: Int) -> Unit)? = null
    @JvmField var onUpdateProgress: (() -> Unit)? = null

    /**
     * Incremented only when an output chunk is actually delivered to onOutput. A held pre-ready
     * snapshot does not count.
     */
    @Volatile var outputSeq: Int = 0
        private set

    /** Fires when WS is suspended because app went to background. */
    @JvmField var onSuspend: (() -> Unit)? = null

    /** Fires after returning from background (resume or foreground). */
    @JvmField var onBgResumed: (() -> Unit)? = null

    /** Fires when a new WS socket is created (initial connect or reconnect). */
    @JvmField var onNewSocket: (() -> Unit)? = null

    /**
     * Server dimensions from `ready`.
     * [cols]/[rows] are null when the server did not include dimensions in `ready`.
     */
    @JvmField var onReady: ((cols: Int?, rows: Int?) -> Unit)? = null

    /** Gọi khi resize_ok hoặc ack ghim có kích thước. */
    @JvmField var onResizeOk: ((reqId: String, cols: Int, rows: Int) -> Unit)? = null

    /** Gói gominal (khung, đổi, mới, nhảy, lỗi) đã đọc; trạng thái cỡ/cuộn; lỗi đổi cỡ; ack ghim. */
    @JvmField var onGominalGoi: ((GominalKhungDai.Goi<List<GotmuxLogic.Cell>>) -> Unit)? = null
    /**
     * Reports gominal_co results. The gominal_ghim results go to onGominalGhim, and a non-empty
     * loi field goes to onGominalCoLoi instead.
     */
    @JvmField var onGominalCo: ((GominalCoTT) -> Unit)? = null
    @JvmField var onGominalCoLoi: ((String) -> Unit)? = null
    @JvmField var onGominalGhim: ((GominalCoTT) -> Unit)? = null
    /** Kết quả nhảy prompt: hướng sau?, tìm thấy?; gotmux thêm cột. */
    @JvmField var onGominalNhay: ((sau: Boolean, tim: Boolean) -> Unit)? = null
    /**
     * Fed directly from gotmux_nhay messages with sau, tim and cot read as optBoolean/optInt, so
     * missing fields become false and 0.
     */
    @JvmField var onGotmuxNhay: ((sau: Boolean, tim: Boolean, cot: Int) -> Unit)? = null

    fun setOnOutput(f: ((ByteArray, Boolean) -> Unit)?) { onOutput = f }
    fun setOnPromptAccepted(f: ((Int) -> Unit)?) { onPromptAccepted = f }
    fun setOnScreenCells(f: ((GotmuxLogic.Snapshot) -> Unit)?) { onScreenCells = f }
    fun setOnHistoryCells(f: ((GotmuxLogic.HistoryChunk) -> Unit)?) { onHistoryCells = f }
    fun setOnSuspend(f: (() -> Unit)?) { onSuspend = f }
    fun setOnNewSocket(f: (() -> Unit)?) { onNewSocket = f }
    fun setOnReady(f: ((Int?, Int?) -> Unit)?) { onReady = f }
    fun setOnResizeOk(f: ((String, Int, Int) -> Unit)?) { onResizeOk = f }
    fun setOnGominalGoi(f: ((GominalKhungDai.Goi<List<GotmuxLogic.Cell>>) -> Unit)?) { onGominalGoi = f }
    fun setOnGominalCo(f: ((GominalCoTT) -> Unit)?) { onGominalCo = f }
    fun setOnGominalCoLoi(f: ((String) -> Unit)?) { onGominalCoLoi = f }
    fun setOnGominalNhay(f: ((Boolean, Boolean) -> Unit)?) { onGominalNhay = f }
    fun setOnGotmuxNhay(f: ((Boolean, Boolean, Int) -> Unit)?) { onGotmuxNhay = f }

    /** Host cũ không có gominal: hello không xin gói gominal. */
    internal val _gomHostCu = MutableStateFlow(false)
    /**
     * Once set to true by a gominal_loi packet, this class never resets it.
     */
    val gomHostCu: StateFlow<Boolean> = _gomHostCu.asStateFlow()

    /**
     * Set only by handleReady after the connect machine accepts a ready. It is reset per socket in
     * doConnect, and a second ready on the same socket is ignored.
     */
    private var gotReady = false

    /**
     * The first output chunk, kept while no ready has arrived yet. handleReady discards it rather
     * than replaying it.
     */
    private var heldSnapshot: ByteArray? = null
    /**
     * True right after a new socket is opened, so the first output chunk is treated as a snapshot
     * and every later chunk is not.
     */
    private var expectSnapshot = true

    /** req_id của resize đang chờ resize_ok. */
    private var pendingResizeId: String? = null

    /**
     * Monotonic counter turned into string req_ids. It is never reset, so ids stay unique across
     * reconnects.
     */
    private var resizeSeq = 0
    /**
     * At most one pending resend of the latest resize. A new resize() cancels the previous one.
     */
    private var resizeRetry: Runnable? = null

    /** Mỗi socket mới có LiveMachine riêng. */
    private var live: LiveMachine? = null

    /**
     * Replaced by doConnect and nulled by closeSocket and disconnect. The send helpers use ?.send,
     * so they silently do nothing while it is null.
     */
    private var socket: WebSocket? = null
    /**
     * Each socket captures the value current when it was created. closeSocket, doConnect and
     * disconnect all increment it, which invalidates work queued from earlier sockets.
     */
    internal val generation = AtomicInteger(0)
    /**
     * Volatile because it is read inside runnables and may be checked off the main thread. When
     * false, scheduled reconnects do nothing.
     */
    @Volatile internal var wanted = false
    /**
     * Distinguishes a background suspension from a user disconnect, so only resumeFromBackground
     * reopens the socket and onForeground stays out of the way.
     */
    private var suspendedByBg = false
    /**
     * Reconnect attempt count that feeds backoff(). It is reset to 0 by connect, resume and
     * foreground reconnects.
     */
    internal var retry = 0
    private var retryTask: Runnable? = null
    /**
     * Pending ready-wait timer. While it is non-null, holdSnapshot does not arm a second one.
     */
    internal var snapshotTimeout: Runnable? = null

    /**
     * A single thread keeps parse order equal to arrival order, so snapshots, history and gominal
     * packets reach the main thread in the order they were received.
     */
    private val parsePool = Executors.newSingleThreadExecutor()
    /**
     * Pin state keyed by this device's owner id, which sendGominalGhim also sends.
     */
    private val ghim = GhimState(ghimOwner(appContext))
    private val _dangGhim = MutableStateFlow(false)
    val dangGhim: StateFlow<Boolean> = _dangGhim.asStateFlow()
    /**
     * A zero read timeout keeps the long-lived stream from timing out during quiet periods, and
     * the 20 s ping keeps the connection checked.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * Decides whether a ready is supported and what to do when the ready wait expires.
     */
    private val connectMachine = GotmuxConnect()
    val refit = GotmuxRefitController()
    /**
     * Main-looper handler used for every timer and every callback delivery.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Example: retry 1 → 300 ms, 2 → 500, 3 → 1000, 4 → 2000, 5 → 4000, and 6 or more → 8000,
     * which is the cap.
     */
    private fun backoffMs(n: Int): Long = backoff(n)

    /**
     * Null when the target's base URL cannot form a WebSocket address, and doConnect then fails
     * without retrying.
     */
    fun wsUrl(): String? = buildUrl(appContext, target, "ws/conv/$convId")

    /** [code]: mã HTTP khi nâng cấp WS bị từ chối; 401/403 = máy chưa đăng nhập AGS (vẫn thử lại). */
    internal fun scheduleReconnect(code: Int? = null) {
        // Does nothing after disconnect, background suspension or a terminal failure, and does
        // nothing while a not_running reason is showing.
        if (!wanted || _notRunningWhy.value != null) return
        retry += 1
        // An unauthorized host still retries on the same backoff, but the UI shows the
        // host-not-logged-in message instead of Connecting.
        if (code == 401 || code == 403) {
            _state.value = State.HostChuaDangNhap
            _statusText.value = HostDangNhap.loiNhan(target.label)
            DebugHub.wsState = "HostChuaDangNhap"
        } else {
            _state.value = State.Connecting
            _statusText.value = ""
            DebugHub.wsState = "Connecting"
        }
        // Replaces any earlier scheduled attempt, so only one reconnect is pending at a time.
        // Example: the third failure gives retry 3 and waits 1000 ms.
        retryTask?.let { handler.removeCallbacks(it) }
        retryTask = Runnable { if (wanted) doConnect() }
            .also { handler.postDelayed(it, backoffMs(retry)) }
    }

    fun connect() {
        // Must be set before doConnect, because scheduled retries and ready-wait handling check
        // it.
        wanted = true
        retry = 0
        // Loads the flags before the first message arrives, because handle() reads
        // GotmuxFlags.debugIgnoreReady.
        GotmuxFlags.load(appContext)
        connectMachine.start(Clock.nowMs())
        // Registers this stream as a background client under bgName. Calling connect again
        // registers it again with the same name.
        registerBgClient()
        doConnect()
    }

    /** Alias — same as [connect]. */
    fun reconnect() = connect()

    /**
     * Gives the LiveMachine a main-thread delay scheduler, a state reader and a state writer. The
     * old machine is retired so that its timers can no longer change state.
     */
    private fun newLive(): LiveMachine {
        val machine = LiveMachine(
            { ms, f -> handler.postDelayed({ f() }, ms) },
            { _state.value },
            { s ->
                _state.value = s
                _statusText.value = null
                DebugHub.wsState = "Live"
                if (s == State.Live) {
                    // On reaching Live, whatever pin claim GhimState wants to repeat is resent on
                    // the current socket.
                    ghim.onLiveAgain()?.let { socket?.send(it) }
                }
            },
        )
        live?.retire()
        live = machine
        return machine
    }

    /**
     * Same key for register and unregister, so unregister finds the client registered in connect.
     */
    private val bgName: String get() = "conv.$convId"

    private fun registerBgClient() {
        // The last lambda reports whether a socket is currently open.
        AppBackground.register(AppBackground.Client(
            bgName,
            0,
            ::suspendForBackground,
            ::resumeFromBackground,
            { socket != null },
        ))
    }

    /** Suspends the WS socket when the app goes to background. */
    fun suspendForBackground() {
        // Idempotent. A second background event while already suspended changes nothing.
        if (suspendedByBg) return
        suspendedByBg = true
        // Clearing wanted stops pending and future reconnect attempts from reopening the socket
        // while the app is in the background.
        wanted = false
        retryTask?.let { handler.removeCallbacks(it) }; retryTask = null
        snapshotTimeout?.let { handler.removeCallbacks(it) }; snapshotTimeout = null
        // Fires before the socket closes, so listeners still observe the old connection.
        onSuspend?.invoke()
        closeSocket()
        _state.value = State.Idle
        _statusText.value = null
        DebugHub.wsState = "Idle"
    }

    /** Resumes the socket after returning to foreground. */
    fun resumeFromBackground() {
        // Only undoes a background suspension. After disconnect() this method does nothing.
        if (!suspendedByBg) return
        suspendedByBg = false
        wanted = true
        // Starts backoff fresh after resuming, and onBgResumed fires after the new socket has been
        // requested.
        retry = 0
        doConnect()
        onBgResumed?.invoke()
    }

    fun onForeground() {
        // When the stream was suspended by background, reopening it is left to
        // resumeFromBackground.
        if (suspendedByBg) return
        refit.foregrounded()
        // Reconnects only a stream that should run, is neither Live nor Connecting, and was not
        // stopped by a not_running reply.
        if (wanted && _state.value != State.Live && _state.value != State.Connecting && _notRunningWhy.value == null) {
            retry = 0
            doConnect()
        }
        onBgResumed?.invoke()
    }
    fun onBackground() { /* Background suspension runs through AppBackground (suspendForBackground). */ }

    private fun doConnect() {
        // An unusable URL is terminal here. No retry is scheduled.
        val url = wsUrl() ?: run {
            _state.value = State.Failed
            _statusText.value = "Địa chỉ WebSocket không hợp lệ."
            DebugHub.wsState = "Failed"
            DebugHub.wsLastError = _statusText.value
            return
        }
        // Counts a reconnect only when the previous state was Failed or Live, so retries from
        // Connecting are not counted.
        val wasReconnect = _state.value == State.Failed || _state.value == State.Live
        if (wasReconnect) DebugHub.wsReconnects++
        closeSocket()
        refit.connectionStarted()
        connectMachine.onReconnecting(Clock.nowMs())
        // This generation is incremented after the one in closeSocket, and the new listener and
        // LiveMachine are bound to it.
        val gen = generation.incrementAndGet()
        // Resets the per-socket handshake: the next output counts as a snapshot and a fresh ready
        // is required.
        expectSnapshot = true; gotReady = false; heldSnapshot = null
        snapshotTimeout?.let { handler.removeCallbacks(it) }; snapshotTimeout = null
        _state.value = State.Connecting
        val lm = newLive()
        _notRunningWhy.value = null
        _statusText.value = ""
        DebugHub.wsState = "Connecting"
        AgsLog.d("WS connect $url")
        val req = buildRequest(appContext, session, target, url)
        // Display mode is re-learned for each socket, from screen_cells or ready.
        _displayMode.value = DisplayMode.Unknown
        onNewSocket?.invoke()

        // The listener receives this instance, its generation and its LiveMachine, so its calls
        // into handle() carry the generation tag.
        socket = client.newWebSocket(req, ConvStreamSocketListener(gen, this, lm))
    }

    /**
     * Retires the live machine and bumps the generation before closing, so late messages from the
     * old socket are filtered out.
     */
    private fun closeSocket() {
        live?.retire()
        // This alone invalidates queued parses and posts.
        generation.incrementAndGet()
        socket?.close(1000, null); socket = null
    }
    fun disconnect(silent: Boolean = false) {
        // Hard stop: unregisters from background handling, so background events no longer affect
        // this stream.
        wanted = false; suspendedByBg = false; AppBackground.unregister(bgName)
        // Drops pin state, and dangGhim falls back to false.
        ghim.onDisconnectHard(); _dangGhim.value = false
        retryTask?.let { handler.removeCallbacks(it) }; snapshotTimeout?.let { handler.removeCallbacks(it) }
        snapshotTimeout = null; generation.incrementAndGet(); socket?.close(1000, null); socket = null
        // With silent set, the state and status flows keep their last values.
        if (!silent) { _state.value = State.Idle; _statusText.value = null }
    }

    /**
     * Gửi prompt qua socket đang mở — no-op nếu chưa có socket.
     * [voiceListen] thêm trường `voice_chat`.
     */
    fun sendPrompt(text: String, voiceListen: String? = null) {
        val source = JSONObject()
            .put("client", "ags-android").put("app_version", BuildConfig.VERSION_NAME)
            .put("device_id", DeviceId.current(appContext)).put("device_model", Build.MODEL)
            .put("", "Android ${Build.VERSION.RELEASE}")
        // The source object identifies client, app version, device id and model.
        val obj = JSONObject().put("type", "prompt").put("text", text).put("source", source)
        // voice_chat is added only when voiceListen is non-null, and its value comes from
        // VoiceContract.
        if (voiceListen != null) obj.put("voice_chat", VoiceContract.voiceChatValue(appContext, voiceListen))
        socket?.send(obj.toString())
    }

    fun sendKeys(bytes: ByteArray) {
        // In Gotmux mode, raw bytes are never sent as input. They become a named key if they map
        // to one, and otherwise a truncated paste.
        if (_displayMode.value == DisplayMode.Gotmux) {
            // The return makes sure a mapped key is not also pasted.
            GotmuxLogic.mapRawToNamedKey(bytes)?.let { sendNamedKey(it); return }
            sendPaste(GotmuxLogic.truncatePaste(String(bytes, Charsets.UTF_8)))
            return
        }
        // Outside Gotmux mode the bytes go out Base64 encoded without line wraps, under type
        // input.
        socket?.send(JSONObject()
            .put("type", "input")
            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .toString())
    }

    /** Chỉ gửi phím có trong NAMED_KEYS. */
    fun sendNamedKey(text: String) {
        // Keys outside the NAMED_KEYS allow-list are dropped without any message.
        if (text !in GotmuxLogic.NAMED_KEYS) return
        socket?.send(JSONObject().put("type", "key").put("text", text).toString())
    }

    fun sendPaste(text: String) {
        // A paste that truncates to nothing is not sent.
        val t = GotmuxLogic.truncatePaste(text)
        if (t.isEmpty()) return
        if (_displayMode.value == DisplayMode.Gotmux) {
            socket?.send(JSONObject().put("type", "paste").put("text", t).toString())
        } else {
            // Outside Gotmux mode this goes back to sendKeys. Because the mode is not Gotmux, that
            // call takes the Base64 input branch and does not loop.
            sendKeys(t.toByteArray(Charsets.UTF_8))
        }
    }

    fun requestHistory(from: Int, n: Int = GotmuxLogic.HISTORY_CHUNK_N, abs: Boolean = false) {
        // A negative start or a non-positive count sends nothing.
        if (from < 0 || n <= 0) return
        // Large requests are clamped to HISTORY_CHUNK_N, and abs is included only when true.
        val nn = n.coerceIn(1, GotmuxLogic.HISTORY_CHUNK_N)
        socket?.send(JSONObject().put("type", "history").put("from", from).put("n", nn)
            .also { if (abs) it.put("abs", true) }.toString())
    }

    /** Xin khung gominal của pane [the]; [truoc] ≥ 0 = xin thêm các dòng trước dòng tuyệt đối đó. */
    fun sendGominalKhung(the: String, truoc: Int) =
        send(JSONObject().put("type", "gominal_khung").put("the", the).also { if (truoc >= 0) it.put("truoc", truoc) })

    /** [n] (≤ 10) nấc bánh xe theo [huong] "PPage" | "NPage". */
    fun sendGominalBanhXe(huong: String, n: Int) =
        send(JSONObject().put("type", "gominal_banh_xe").put("huong", huong).put("n", n.coerceIn(1, 10)))

    /** Nhảy prompt [id] "truoc" | "sau" tính từ dòng tuyệt đối [tu]. */
    fun sendGominalNhay(id: String, tu: Int) = send(JSONObject().put("type", "gominal_nhay").put("id", id).put("tu", tu))

    /**
     * Its answer comes back as a gotmux_nhay message that feeds onGotmuxNhay.
     */
    fun sendGotmuxNhay(sau: Boolean, tu: Int) = send(JSONObject().put("type", "gotmux_nhay").put("sau", sau).put("tu", tu))

    /** Kiểu cuộn của hội thoại: "mem" | "cung". */
    fun sendGominalCo(nhan: String) = send(JSONObject().put("type", "gominal_co").put("cuon", nhan))

    /** Ghim / bỏ ghim cỡ khung gominal theo máy này ([op] "ghim" | "bo"). */
    fun sendGominalGhim(op: String, ep: Boolean) =
        send(JSONObject().put("type", "gominal_ghim").put("op", op).put("owner", ghimOwner(appContext)).put("ep", ep))

    /** Đẩy cỡ khung [W] cột × [H] hàng lên host như [resize]; [liveNew] = chỉ khi đang Live. [O]/[P] không đi qua giao thức này. */
    fun pushSize(W: Int, O: Int, P: Int, H: Int, liveNew: Boolean) {
        // When liveNew is set, sizes pushed before the stream is Live are dropped rather than
        // queued.
        if (liveNew && _state.value != State.Live) return
        resize(W, H)
    }

    /**
     * Does nothing while no socket is open.
     */
    private fun send(o: JSONObject) { socket?.send(o.toString()) }

    /** Nhờ máy mở trang đăng nhập AGS; null = đã mở, còn lại là câu lỗi. */
    suspend fun moDangNhapMay(): String? = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO. A thrown request error is returned as its message, or a fixed
        // text when it has no message.
        val (code, body) = runCatching { HostClient(appContext, session, target).requestRaw("POST", "api/cloud/login", "{}") }
            .getOrElse { return@withContext it.message ?: "Không nối được máy" }
        // Without an authorize URL in the body, a 2xx reply means the host gave no login page, and
        // any other code is reported as the HTTP code.
        val url = HostDangNhap.authorizeURL(body) ?: return@withContext if (code in 200..299) "Máy không gửi trang đăng nhập" else "Lỗi $code"
        // Returns null only when openUrl reports success.
        if (openUrl(url)) null else "Không mở được trang đăng nhập"
    }

    /** Debug: hiện trạng thái máy chưa đăng nhập mà không cần host. */
    fun debugForceHostChuaDangNhap() {
        _state.value = State.HostChuaDangNhap
        _statusText.value = HostDangNhap.loiNhan(target.label)
    }

    /** Chỉ kiểm tra ở bản DEBUG: refit/resize phải gọi trên luồng main. */
    private fun assertMain() {
        // Release builds skip the thread check entirely.
        if (BuildConfig.DEBUG && Looper.myLooper() != Looper.getMainLooper()) {
            error("ConvStream refit/resize phải gọi ở luồng main (GotmuxRefitController đơn luồng)")
        }
    }

    fun resize(cols: Int, rows: Int) {
        assertMain()
        // Non-positive sizes are ignored before any bookkeeping happens.
        if (cols <= 0 || rows <= 0) return
        // Columns are raised to at least MIN_COLUMNS, and that raised value is what refit records
        // and the host receives.
        val c = cols.coerceAtLeast(GotmuxLogic.MIN_COLUMNS)
        refit.noteSent(c, rows)
        // Each resize gets a new req_id, and only the latest id is awaited by resize_ok.
        resizeSeq += 1
        val id = resizeSeq.toString()
        pendingResizeId = id
        // A newer resize cancels the resend armed for the previous one.
        resizeRetry?.let { handler.removeCallbacks(it) }
        val payload = JSONObject().put("type", "resize").put("cols", c).put("rows", rows).put("req_id", id)
        socket?.send(payload.toString())
        // One resend after 1500 ms, with a new id, if no matching resize_ok has arrived and the
        // mode is Gotmux. Example: id "4" unanswered is resent as "5", and only "5" then clears
        // pendingResizeId.
        resizeRetry = Runnable {
            // Stops the resend if a later resize replaced the id or a resize_ok has cleared it.
            if (pendingResizeId != id || _displayMode.value != DisplayMode.Gotmux) return@Runnable
            resizeSeq += 1
            val id2 = resizeSeq.toString()
            pendingResizeId = id2
            socket?.send(JSONObject().put("type", "resize").put("cols", c).put("rows", rows)
                .put("req_id", id2).toString())
        }.also { handler.postDelayed(it, 1500L) }
    }

    /**
     * Keeps only the newest held bytes.
     */
    private fun holdSnapshot(bytes: ByteArray) {
        heldSnapshot = bytes
        // The ready-wait timer is armed once per hold and is not pushed back.
        if (snapshotTimeout != null) return
        snapshotTimeout = Runnable { onReadyWaitExpired() }
            .also { handler.postDelayed(it, GotmuxConnect.READY_WAIT_MS) }
    }

    /** (Re)arms the 2-second window that waits for the server's `ready`. */
    internal fun armReadyWait() {
        // Unlike holdSnapshot, this does not check for an existing timer before posting.
        snapshotTimeout = Runnable { onReadyWaitExpired() }
            .also { handler.postDelayed(it, GotmuxConnect.READY_WAIT_MS) }
    }

    /**
     * The 2-second window expired without `ready`. [GotmuxConnect] decides whether to
     * retry after a delay or give up.
     */
    private fun onReadyWaitExpired() {
        // Cleared first, so a later holdSnapshot can arm a new timer.
        snapshotTimeout = null
        // After disconnect, suspension or a terminal failure, the expired wait changes nothing.
        if (!wanted) return
        // Retry shows the machine's message and schedules doConnect after its delay, GiveUp ends
        // reconnecting, and other effects are ignored.
        when (val e = connectMachine.onWaitExpired(Clock.nowMs())) {
            is GotmuxConnect.Effect.Retry -> {
                _statusText.value = e.msg
                retryTask?.let { handler.removeCallbacks(it) }
                retryTask = Runnable { if (wanted) doConnect() }
                    .also { handler.postDelayed(it, e.delayMs) }
            }
            is GotmuxConnect.Effect.GiveUp -> failUnsupported(e.msg)
            else -> { }
        }
    }

    /** Terminal failure: stop reconnecting and close the socket. */
    private fun failUnsupported(msg: String) {
        // Clearing wanted makes any already scheduled retry runnable do nothing.
        wanted = false
        _state.value = State.Failed
        _statusText.value = msg
        DebugHub.wsState = "Failed"
        DebugHub.wsLastError = msg
        // Closing after the state is set keeps Failed visible, because closeSocket does not touch
        // the state flows.
        closeSocket()
    }

    private fun handleReady(cols: Int?, rows: Int?, mode: String?, proto: Int) {
        // Only the first accepted ready on a socket counts.
        if (gotReady) return
        // A ready with no mode, no protocol and no size is treated as no signal and left for the
        // ready wait to handle.
        if (mode == null && proto == 0 && cols == null) return // no signal at all -> ignore
        // The connect machine judges mode and protocol: Unsupported fails for good, None ignores
        // the message, and any other effect accepts it.
        when (val e = connectMachine.onReady(mode ?: "", proto)) {
            is GotmuxConnect.Effect.Unsupported -> { failUnsupported(e.msg); return }
            is GotmuxConnect.Effect.None -> return
            else -> { }
        }
        // Accepting cancels the ready wait, switches to Gotmux mode and tells the LiveMachine it
        // is ready.
        gotReady = true
        snapshotTimeout?.let { handler.removeCallbacks(it) }; snapshotTimeout = null
        _displayMode.value = DisplayMode.Gotmux
        live?.ready()
        AgsLog.d("WS ready mode=${_displayMode.value} cols=$cols rows=$rows")
        onReady?.invoke(cols, rows)
        // The held pre-ready snapshot is dropped, not delivered.
        heldSnapshot = null
    }

    internal fun handle(text: String, gen: Int) {
        // Messages that are not valid JSON are ignored, and so are types this switch does not
        // list.
        val o = runCatching { JSONObject(text) }.getOrElse { return }
        when (o.str("type")) {
            "screen_cells" -> {
                // Cell frames are accepted only in Gotmux or Unknown mode, and the first one
                // settles the mode as Gotmux.
                if (_displayMode.value != DisplayMode.Gotmux && _displayMode.value != DisplayMode.Unknown) {
                    return
                }
                if (_displayMode.value == DisplayMode.Unknown) _displayMode.value = DisplayMode.Gotmux
                // Counted before parsing, so frames that later fail to parse or turn out stale are
                // still counted.
                bytesReceived += text.length
                // Parse off-main, apply on main.
                parsePool.execute {
                    // Checks the generation before parsing, so work for a closed socket is
                    // skipped.
                    if (gen != generation.get()) return@execute
                    val snap = GotmuxLogic.parseSnapshot(o) ?: return@execute
                    handler.post {
                        // Checked again on main, because the socket may have changed during the
                        // parse.
                        if (gen != generation.get()) return@post
                        live?.ready() // an accepted payload counts as live evidence
                        onScreenCells?.invoke(snap)
                    }
                }
            }
            "output" -> {
                // Ở chế độ Gotmux bỏ qua output; WS vẫn sống.
                if (_displayMode.value == DisplayMode.Gotmux) return
                // Output that fails to decode is dropped, and bytesReceived is left unchanged.
                val bytes = runCatching { Base64.decode(o.str("data"), Base64.DEFAULT) }.getOrNull() ?: return
                bytesReceived += bytes.size

                // The first decoded output chunk on each socket is the snapshot, because
                // expectSnapshot is reset only by doConnect.
                val isSnapshot = expectSnapshot
                expectSnapshot = false
                // Any accepted stream payload is live evidence.
                live?.output(isSnapshot)

                // A snapshot arriving before ready is held, and both outputSeq and onOutput are
                // skipped.
                if (isSnapshot && !gotReady) {
                    holdSnapshot(bytes) // giữ snapshot đến khi có ready
                    return
                }
                // Incremented on the calling thread before posting, so it counts chunks even if
                // the generation check later drops delivery.
                outputSeq += 1
                handler.post { if (gen == generation.get()) onOutput?.invoke(bytes, isSnapshot) }
            }
            // Parse chạy trên parsePool giống screen_cells.
            "history_cells" -> {
                // History is accepted only once the mode is already Gotmux.
                if (_displayMode.value != DisplayMode.Gotmux) return
                bytesReceived += text.length
                parsePool.execute {
                    if (gen != generation.get()) return@execute
                    val chunk = GotmuxLogic.parseHistory(o) ?: return@execute
                    handler.post {
                        if (gen != generation.get()) return@post
                        onHistoryCells?.invoke(chunk)
                    }
                }
            }
            "ghim" -> {
                // Ghim/Bỏ ghim ack.
                val on = o.optString("code") == ""
                // The request id goes to GhimState, which decides whether this ack matches its
                // pending claim.
                val rid = o.optString("req_id", "")
                handler.post {
                    if (gen != generation.get()) return@post
                    // Only a matching ack updates dangGhim and may report the pinned size through
                    // onResizeOk, without a resize request id.
                    if (ghim.onAck(rid, on)) {
                        _dangGhim.value = ghim.dangGhim
                        val c = o.optInt("cols", 0); val r = o.optInt("rows", 0)
                        if (c > 0 && r > 0) onResizeOk?.invoke("", c, r)
                    }
                }
            }
            "ready" -> {
                // debugIgnoreReady: ignore payload, keep gotReady=false.
                if (GotmuxFlags.debugIgnoreReady) return
                // Missing fields fall back to defaults, and a size that is zero or negative
                // becomes null for handleReady.
                val mode = o.optString("mode", "")
                val proto = o.optInt("proto", 0)
                val cols = o.optInt("cols", -1).takeIf { it > 0 }
                val rows = o.optInt("rows", -1).takeIf { it > 0 }
                // Handled on main, because handleReady touches timers and main-thread state.
                handler.post {
                    if (gen != generation.get()) return@post
                    handleReady(cols, rows, mode, proto)
                }
            }
            // Slash banner tạm thời.
            "slash" -> {
                // A banner that fails to parse is dropped.
                val (banner, metaKind) = SlashBannerLogic.parse(o) ?: return
                handler.post {
                    if (gen != generation.get()) return@post
                    applySlash(banner, metaKind)
                }
            }
            "resize_ok" -> {
                val id = o.optString("req_id", "")
                val cols = o.optInt("cols", 0); val rows = o.optInt("rows", 0)
                handler.post {
                    if (gen != generation.get()) return@post
                    // Only a reply to the latest req_id clears the pending state and cancels the
                    // resend. Replies to older ids still forward their size.
                    if (id.isNotEmpty() && id == pendingResizeId) {
                        pendingResizeId = null
                        resizeRetry?.let { handler.removeCallbacks(it) }
                    }
                    // A positive size is reported for any id, including stale ones.
                    if (cols > 0 && rows > 0) onResizeOk?.invoke(id, cols, rows)
                }
            }
            "not_running", "error" -> {
                // Only not_running records a reason, and that reason blocks automatic reconnects.
                // An error message marks the stream Failed but keeps scheduleReconnect available.
                if (o.str("type") == "not_running") _notRunningWhy.value = o.str("message", o.str("error", "Phiên chưa chạy"))
                _state.value = State.Failed
                _statusText.value = o.str("message", o.str("error", "Phiên không chạy"))
                DebugHub.wsState = "Failed"
                DebugHub.wsLastError = "${o.str("type")}: ${_statusText.value}"
                AgsLog.d("${o.str("type")} ${_statusText.value}")
            }
            "gominal_khung", "gominal_doi", "gominal_moi", "gominal_nhay", "gominal_loi" -> {
                bytesReceived += text.length
                parsePool.execute {
                    if (gen != generation.get()) return@execute
                    // A gominal packet that cannot be parsed is dropped after the generation
                    // check.
                    val g = GominalKhungDai.Goi.parse(o) { GominalKhungDai.parseLine(it) } ?: return@execute
                    handler.post {
                        if (gen != generation.get()) return@post
                        // Host cũ báo không có gominal → lần hello sau thôi xin gói gominal.
                        if (g.type == "gominal_loi") _gomHostCu.value = true
                        else live?.ready()
                        onGominalGoi?.invoke(g)
                        if (g.type == "gominal_nhay") onGominalNhay?.invoke(g.sau, g.tim)
                    }
                }
            }
            "gominal_co", "gominal_ghim" -> handler.post {
                // Nothing is parsed off the main thread for these small replies.
                if (gen != generation.get()) return@post
                // A non-empty loi field takes priority over the size state in the message.
                val loi = o.str("loi")
                when {
                    loi.isNotEmpty() -> onGominalCoLoi?.invoke(loi)
                    o.str("type") == "gominal_ghim" -> onGominalGhim?.invoke(GominalCoTT.fromJson(o))
                    else -> onGominalCo?.invoke(GominalCoTT.fromJson(o))
                }
            }
            "gotmux_nhay" -> handler.post {
                // Delivered only for the current socket.
                if (gen == generation.get()) onGotmuxNhay?.invoke(o.optBoolean("sau"), o.optBoolean("tim"), o.optInt("cot"))
            }
            "prompt.accepted" -> {
                // Tin không có prompt_id (hoặc lỗi parse) tự bỏ qua, không báo tiếp.
                val promptId = when (val v = o.opt("prompt_id")) {
                    is Number -> v.toInt()
                    is String -> v.toIntOrNull() ?: 0
                    else -> 0
                }
                // Example: a prompt_id of 17 or "17" is delivered, while "abc", 0 or a missing id
                // is dropped.
                if (promptId > 0) onPromptAccepted?.invoke(promptId)
            }
        }
    }
    // Slash banner + tự ẩn sau ttl.
    private val _slashBanner = MutableStateFlow<SlashBanner?>(null)
    /**
     * Null when no banner is showing. Each banner clears itself after a tone-dependent time.
     */
    val slashBanner: StateFlow<SlashBanner?> = _slashBanner.asStateFlow()
    /**
     * Pending auto-hide. Each new banner or dismissal cancels it.
     */
    private var slashHide: Runnable? = null

    fun dismissSlashBanner() {
        assertMain()
        // Cancelling the hide timer first keeps a stale timer from clearing a later banner.
        slashHide?.let { handler.removeCallbacks(it) }
        slashHide = null
        _slashBanner.value = null
    }

    /** Debug: hiển thị slash banner cục bộ (không qua server). */
    fun debugShowSlash(tone: String, text: String, cmd: String = "/test") {
        assertMain()
        // A tone outside SlashBannerLogic.TONES is shown as error, and the text is cut to 200
        // characters.
        applySlash(SlashBanner(cmd, if (tone in SlashBannerLogic.TONES) tone else "error", text.take(200)), null)
    }

    private fun applySlash(b: SlashBanner, metaKind: String?) {
        assertMain()
        // A new banner replaces the current one and gets a full TTL for its own tone.
        _slashBanner.value = b
        slashHide?.let { handler.removeCallbacks(it) }
        slashHide = Runnable { _slashBanner.value = null; slashHide = null }
            .also { handler.postDelayed(it, SlashBannerLogic.ttlMs(b.tone)) }
        // Only banners whose meta kind is update_progress trigger onUpdateProgress.
        if (metaKind == "update_progress") onUpdateProgress?.invoke()
    }

    /** Gửi claim Ghim/Bỏ ghim tới server -> id đang chờ ack, hoặc null nếu không gửi. */
    fun sendResizeClaim(op: String, cols: Int, rows: Int): String? {
        assertMain()
        // Returns null without touching GhimState while no socket is open.
        val s = socket ?: return null
        // GhimState builds the claim, or returns null when it has nothing to send.
        val payload = ghim.claim(op, cols, rows) ?: return null
        // For a pin, refit records the size GhimState stored for the claim, not the raw arguments.
        if (op == "ghim") refit.noteSent(ghim.lastCols, ghim.lastRows)
        s.send(payload)
        // This id is what awaitGhimAck waits on, until the matching ack clears it.
        return ghim.pending
    }

    /** Waits for the pending ghim ack; false on timeout. */
    suspend fun awaitGhimAck(timeoutMs: Long): Boolean {
        // Polls every 40 ms on wall-clock time, and true means the pending claim cleared before
        // the deadline.
        val end = System.currentTimeMillis() + timeoutMs
        while (ghim.pending != null && System.currentTimeMillis() < end) delay(40)
        return ghim.pending == null
    }

    suspend fun awaitLive(timeoutMs: Long): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        // Polls the state every 50 ms, returning true as soon as it is Live or false when the
        // deadline passes.
        while (_state.value != State.Live && System.currentTimeMillis() < end) delay(50)
        return _state.value == State.Live
    }

    companion object {
        fun termEngineCode(mode: DisplayMode): String? = when (mode) {
            DisplayMode.Gotmux -> ""
            DisplayMode.Unknown -> null
        }

        /**
         * Doubles from 500 ms starting at n = 2. The shift is capped at 5 and the result is then
         * capped at 8000 ms.
         */
        fun backoff(n: Int): Long =
            if (n <= 1) 300L else minOf(8000L, (1L shl (n - 2).coerceAtMost(5)) * 500L)

        /**
         * Cloud targets go through the auth server's host route using the device id. The other
         * targets append the path to their own base URL.
         */
        fun buildUrl(appContext: Context, target: ConvTarget, path: String): String? {
            return when (target) {
                is ConvTarget.Cloud -> {
                    // Turns the auth server URL into a socket URL by swapping https for wss and
                    // http for ws, after trimming trailing slashes.
                    val base = AGSAuthConfig.serverURL(appContext).trimEnd('/')
                        .replace("https://", "wss://").replace("http://", "ws://")
                    "$base/api/app/host/${target.deviceId}/$path"
                }
                is ConvTarget.Direct, is ConvTarget.Gate, is ConvTarget.Token -> {
                    // Direct, Gate and Token all take the same path, built from their own baseUrl.
                    val baseUrl = when (target) {
                        is ConvTarget.Direct -> target.baseUrl
                        is ConvTarget.Gate -> target.baseUrl
                        is ConvTarget.Token -> target.baseUrl
                        else -> return null
                    }
                    val u = baseUrl.trimEnd('/')
                    // Same scheme swap as the cloud branch, with the path appended after one
                    // slash.
                    u.replace("https://", "wss://").replace("http://", "ws://") + "/" + path
                }
            }
        }

        /**
         * Builds the upgrade headers. The bearer token and device id are sent only to hosts that
         * pass the target's host check.
         */
        fun authHeaders(
            target: ConvTarget,
            token: String?,
            deviceId: String,
            gateCookie: String?,
            serverHost: String? = null,
        ): Map<String, String> {
            // Bearer/device id only go to the auth server's host or private/tailscale hosts.
            val allowed = when (target) {
                is ConvTarget.Cloud -> true
                is ConvTarget.Token -> AuthHostPolicy.allows(hostOf(target.baseUrl), serverHost)
                is ConvTarget.Direct -> HostClient.isPrivateOrTailscale(hostOf(target.baseUrl))
                is ConvTarget.Gate -> HostClient.isPrivateOrTailscale(hostOf(target.baseUrl))
            }
            // A linked map keeps the header order stable: Authorization, X-Device-Id, then Cookie.
            val m = LinkedHashMap<String, String>()
            // With no token, an allowed host still gets the device id header.
            if (allowed) {
                if (token != null) m["Authorization"] = "Bearer $token"
                m["X-Device-Id"] = deviceId
            }
            // The gate cookie does not depend on the host check, and it is added for Gate targets
            // whenever one exists.
            if (target is ConvTarget.Gate && gateCookie != null) m["Cookie"] = gateCookie
            return m
        }

        /**
         * A base that does not parse yields no real host, so it fails both host checks.
         */
        private fun hostOf(base: String): String =
            runCatching { URI(base).host }.getOrNull() ?: ""

        fun buildRequest(appContext: Context, session: AGSSession, target: ConvTarget, url: String): Request {
            val b = Request.Builder().url(url)
            // Only Gate targets look up a cookie.
            val cookie = (target as? ConvTarget.Gate)?.let { GateAuth.cookieHeader(appContext, it.baseUrl) }
            // The auth server's host is passed so that Token targets can be matched against it.
            for ((key, value) in authHeaders(
                target, session.bearerToken(), DeviceId.current(appContext), cookie,
                AuthHostPolicy.hostOf(AGSAuthConfig.serverURL(appContext)),
            )) {
                b.header(key, value)
            }
            return b.build()
        }
    }
}
