package com.selvalio.ags.chat.gotmux

// Pure history-policy predicates.
object GotmuxHistPolicy {
    /** Wipe history at the live bottom only when following, there is history, no manual
     *  scroll is active (tracking/dragging/decelerating) and history is not to be kept
     *  after the turn. */
    fun shouldWipeAtBottom(
        follow: Boolean, atBottom: Boolean,
        tracking: Boolean, dragging: Boolean, decelerating: Boolean,
        keepHistAfterTurn: Boolean, histCount: Int,
    ): Boolean = histCount > 0 && follow && atBottom &&
        !tracking && !dragging && !decelerating && !keepHistAfterTurn

    /** The history-depth separator shows whenever the user is NOT pinned at the live
     *  bottom. */
    fun showSeparator(follow: Boolean, atBottom: Boolean): Boolean = !follow || !atBottom

    /** True when the history base moved back, the history end shrank, or only one of
     *  the two bases is known. */
    fun hostRebased(oldHist: Int, oldHbase: Int?, newHist: Int, newHbase: Int?): Boolean =
        if (oldHbase != null && newHbase != null)
            /**
             * Example: base 100 with 50 rows ends at 150. Base 110 with 30 rows ends at 140, so
             * the end shrank and this counts as rebased.
             */
            newHbase < oldHbase || (newHbase + newHist < oldHbase + oldHist)
        else if (oldHbase == null && newHbase == null) newHist < oldHist else true
}
