package com.selvalio.ags.chat.gotmux

/**
 * Engine FSM handshake gotmux. PURE — không Android API, test được trên JVM thuần.
 * Host báo mọi sự kiện vào; nó CHỈ quyết định phase + hành động (gọi/không gọi
 * useGotmux, lịch retry, thông báo chỉ báo).
 */
class GotmuxConnect {

    /** Trạng thái chỉ báo đủ để UI vẽ banner (không tự hiện UI). */
    enum class Phase { Idle, Connecting, Ready, Unsupported, GaveUp }

    /** Hành động host phải thực hiện sau một sự kiện FSM. */
    sealed class Effect {
        object None : Effect()
        /** mode=="gotmux" && proto==1 ⇒ host dùng gotmux. */
        object UseGotmux : Effect()
        /** mode khác hoặc proto≠1 ⇒ chỉ báo "cập nhật AGS". */
        data class Unsupported(val msg: String) : Effect()
        /** Host lên lịch redial sau delayMs + hiện [msg]. */
        data class Retry(val delayMs: Long, val msg: String) : Effect()
        /** Hết ngân sách ⇒ chỉ báo [msg]. */
        data class GiveUp(val msg: String) : Effect()
    }

    private var phase: Phase = Phase.Idle
    private var retries: Int = 0
    private var startMs: Long = 0L

    companion object {
        const val READY_WAIT_MS = 2_000L
        val RETRY_DELAYS_MS = longArrayOf(300L, 500L, 1000L, 2000L)
        const val MAX_RETRIES = 4
        const val MAX_TOTAL_MS = 30_000L
        const val MSG_CONNECTING = "Đang kết nối…"
        const val MSG_UPDATE = "Cập nhật AGS trên máy tính"
        const val MSG_GIVEUP = "Chưa kết nối được — thử lại sau"
    }

    fun getPhase(): Phase = phase
    fun getRetries(): Int = retries

    /** Bắt đầu chờ status (Đang kết nối…). Reset bộ đếm. */
    fun start(nowMs: Long) {
        phase = Phase.Connecting
        retries = 0
        startMs = nowMs
    }

    /** Phát hiện đứt kết nối ⇒ đưa về trạng thái chờ lại. */
    fun onReconnecting(nowMs: Long) {
        when (phase) {
            // Đang ready mà rớt ⇒ chờ handshake mới.
            Phase.Ready -> { phase = Phase.Connecting; retries = 0; startMs = nowMs }
            // Chưa từng handshake: chỉ khởi tạo mốc khi ở Idle.
            Phase.Idle -> { phase = Phase.Connecting; retries = 0; startMs = nowMs }
            // Connecting keeps its start mark, so repeated drops do not reset the 30 s budget.
            // GaveUp and Unsupported stay put until start().
            Phase.Connecting, Phase.GaveUp, Phase.Unsupported -> { /* giữ nguyên */ }
        }
    }

    /**
     * status_ready(mode,proto). Chỉ dùng gotmux khi mode=="gotmux" và proto==1.
     */
    fun onReady(mode: String, proto: Int): Effect {
        // A ready status that arrives outside Connecting (late, duplicate, or after GaveUp) is
        // ignored, so a stale report cannot change the phase.
        if (phase != Phase.Connecting) return Effect.None
        return if (mode == "gotmux" && proto == 1) {
            phase = Phase.Ready
            retries = 0
            Effect.UseGotmux
        } else {
            // Unsupported is sticky: later ready reports and wait expiries return None.
            phase = Phase.Unsupported
            Effect.Unsupported(MSG_UPDATE)
        }
    }

    /**
     * Hết cửa sổ chờ mà CHƯA ready. Còn ngân sách ⇒ Retry theo bảng
     * 300/500/1000/2000 (delay CUỐI lặp lại nếu vượt số phần tử), max [MAX_RETRIES]
     * lần và tổng < [MAX_TOTAL_MS] tính từ start ⇒ quá ⇒ GaveUp + chỉ báo.
     */
    fun onWaitExpired(nowMs: Long): Effect {
        if (phase != Phase.Connecting) return Effect.None
        // Whichever limit is hit first ends the retries: 4 retries, or 30 s since start. Expiries
        // 1–4 give delays of 300, 500, 1000 and 2000 ms, and the fifth gives GiveUp.
        val stillOk = retries < MAX_RETRIES && (nowMs - startMs) < MAX_TOTAL_MS
        return if (stillOk) {
            // The clamp keeps the index inside the table if MAX_RETRIES grows past its size, so
            // the last delay repeats.
            val idx = retries.coerceAtMost(RETRY_DELAYS_MS.size - 1)
            val delay = RETRY_DELAYS_MS[idx]
            retries += 1
            Effect.Retry(delay, MSG_CONNECTING)
        } else {
            phase = Phase.GaveUp
            Effect.GiveUp(MSG_GIVEUP)
        }
    }
}
