package com.selvalio.ags.chat.gotmux

/**
 * Coalescing debouncer: a burst of refit requests yields one pending request until [fired] is called.
 */
class RefitCoalescer {
    var pendingSince: Double? = null
        private set

    /** Request a refit. Returns true only when this call starts a new pending request;
     *  false while one is already pending. */
    fun request(now: Double): Boolean {
        // Only the first request time of a burst is kept, and later calls leave it unchanged.
        if (pendingSince != null) return false
        pendingSince = now
        return true
    }

    /** A scheduled fit is firing: clear pending so a new burst schedules fresh. */
    fun fired() { pendingSince = null }

    companion object {
        const val DELAY_SEC = 0.4
        /**
         * This must equal DELAY_SEC in milliseconds, so change both together.
         */
        const val DELAY_MS = 400L
    }
}
