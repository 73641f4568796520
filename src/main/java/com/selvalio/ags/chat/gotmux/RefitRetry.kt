/*
 * Stateless retry helpers: the caller counts attempts, checks needsRetry, then asks
 * delayAfterAttempts for the wait, or null to stop.
 */
package com.selvalio.ags.chat.gotmux

/**
 * Retry refit có giới hạn: retry khi tunnel chưa live hoặc grid chưa biết.
 * Pure logic để test deterministic với clock số.
 *
 * Khoảng chờ cố định INTERVAL giây, tối đa MAX_ATTEMPTS lần.
 */
object RefitRetry {

    const val INTERVAL = 0.3
    /**
     * With n counted from 0, n = 0..9 each wait 0.3s and n = 10 gives null.
     */
    const val MAX_ATTEMPTS = 10

    fun needsRetry(live: Boolean, gridKnown: Boolean): Boolean = !live || !gridKnown

    /** Delay sau [n] lần thử. null khi hết lượt → thôi retry. */
    fun delayAfterAttempts(n: Int): Double? = if (n < MAX_ATTEMPTS) INTERVAL else null
}
