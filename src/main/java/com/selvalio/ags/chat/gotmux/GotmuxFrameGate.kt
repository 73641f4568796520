package com.selvalio.ags.chat.gotmux

class GotmuxFrameGate(val minIntervalMs: Long = GotmuxDrawPolicy.FRAME_INTERVAL_MS) {
    // Far in the past so the first frame may draw at once.
    private var lastDrawMs = Long.MIN_VALUE / 4

    /**
     * Touch input bypasses the interval.
     */
    fun allowImmediate(nowMs: Long, touching: Boolean): Boolean =
        touching || (nowMs - lastDrawMs) >= minIntervalMs

    /**
     * Never below 1 ms. Example: interval 50, last draw 20 ms ago gives 30.
     */
    fun delayMs(nowMs: Long): Long = (minIntervalMs - (nowMs - lastDrawMs)).coerceAtLeast(1L)

    fun markDrawn(nowMs: Long) { lastDrawMs = nowMs }

    /**
     * Quartered so nowMs - lastDrawMs cannot overflow.
     */
    fun reset() { lastDrawMs = Long.MIN_VALUE / 4 }
}
