package com.selvalio.ags.chat

/**
 * Máy trạng thái LIVE của [ConvStream]. Mọi đọc/ghi state đi qua [current]/[set],
 * mọi hẹn giờ đi qua [schedule].
 *
 * Quy tắc LIVE:
 *  - opened → chờ [OPEN_FALLBACK_MS] rồi LIVE nếu vẫn Connecting
 *  - ready / output không phải snapshot → LIVE ngay nếu đang Connecting
 *  - output snapshot → chờ [SNAPSHOT_FALLBACK_MS] rồi LIVE nếu vẫn Connecting
 *  - close 1008 → NOT_RUNNING; đang Live/Connecting → RECONNECT; còn lại → IGNORE
 */
class LiveMachine(
    private val schedule: (delayMs: Long, block: () -> Unit) -> Unit,
    private val current: () -> ConvStream.State,
    private val set: (ConvStream.State) -> Unit,
) {
    enum class Close { NOT_RUNNING, RECONNECT, IGNORE }

    // Đồng hồ đã hẹn vẫn có thể fire SAU khi retire → chặn nó set LIVE.
    @Volatile
    private var retired = false

    /**
     * Once retired, timers already scheduled still run, but markLive then does nothing.
     */
    fun retire() {
        retired = true
    }

    /** Chỉ Connecting → LIVE; bỏ qua luôn khi đã retire. */
    fun markLive() {
        // Only Connecting moves to Live, so repeated timers or ready frames are harmless and never
        // overwrite any other state.
        if (!retired && current() == ConvStream.State.Connecting) set(ConvStream.State.Live)
    }

    /** Mở kết nối: đặt đồng hồ fallback [OPEN_FALLBACK_MS]. */
    fun opened() {
        schedule(OPEN_FALLBACK_MS) { markLive() }
    }

    /** type:"ready": kéo LIVE ngay nếu đang Connecting. */
    fun ready() {
        markLive()
    }

    /** Output: frame thật kéo LIVE ngay từ Connecting; snapshot kích đồng hồ
     *  [SNAPSHOT_FALLBACK_MS]. */
    fun output(snapshot: Boolean) {
        // Timers are never cancelled. For example, an open at 0s and a snapshot at 1s go Live at
        // 3s, and the 4s open timer then finds Live and does nothing.
        if (!snapshot) markLive()
        else schedule(SNAPSHOT_FALLBACK_MS) { markLive() }
    }

    /** ws close → đối xử theo code/state hiện tại. */
    fun closed(code: Int): Close = when {
        // Code 1008 is checked before state, so it wins even while Live.
        code == 1008 -> Close.NOT_RUNNING
        current() == ConvStream.State.Live || current() == ConvStream.State.Connecting -> Close.RECONNECT
        else -> Close.IGNORE
    }

    companion object {
        const val OPEN_FALLBACK_MS = 4_000L
        const val SNAPSHOT_FALLBACK_MS = 2_000L   // chờ 2s gom burst snapshot trước khi LIVE
    }
}
