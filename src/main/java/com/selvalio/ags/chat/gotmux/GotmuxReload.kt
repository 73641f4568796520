package com.selvalio.ags.chat.gotmux

/**
 * Pure predicates and thresholds for the history-reload path.
 */
object GotmuxReload {
    /** History present, following an at-bottom view, not touching or paging, and sinceLast at least MIN_GAP. */
    fun canLoadOnTurnEnd(
        hist: Int,
        followBottom: Boolean,
        atBottom: Boolean,
        isTouching: Boolean,
        paging: Boolean,
        sinceLast: Double,
    ): Boolean =
        hist > 0 && followBottom && atBottom && !isTouching && !paging && sinceLast >= MIN_GAP

    /** Retry a pending reload while it is young and still loadable. */
    fun shouldRetryPending(pending: Boolean, age: Double, canLoad: Boolean): Boolean =
        pending && age <= PENDING_TTL && canLoad

    /** Reload after a columns change only if there was history before and still is. */
    fun shouldReloadAfterColsChange(
        hadHist: Boolean,
        hist: Int,
        isTouching: Boolean,
        paging: Boolean,
    ): Boolean =
        hadHist && hist > 0 && !isTouching && !paging

    const val SETTLE = 1.0
    /**
     * Same units as age in shouldRetryPending; an older pending reload is not retried.
     */
    const val PENDING_TTL = 30.0
    /**
     * Same units as sinceLast; a turn end sooner than this after the last load does not reload.
     */
    const val MIN_GAP = 1.5
    const val TTL = 6.0
    const val COLS_SETTLE = 0.8
}
