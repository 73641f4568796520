package com.selvalio.ags.chat.gotmux

import kotlin.math.abs

/**
 * Pure scroll arithmetic. No Compose/Android types — floats and predicates only.
 */
object GotmuxScroll {
    /**
     * Clamp a scroll offset into [0, max(maxTop, 0)]; a negative top becomes 0.
     */
    fun kepScrollTop(top: Float, maxTop: Float): Float {
        val mt = if (maxTop >= 0f) maxTop else 0f
        // For example, top 500 with maxTop 300 gives 300; any top with maxTop -10 gives 0.
        return if (top >= 0f) top.coerceAtMost(mt) else 0f
    }

    /** sauClearHist == kepScrollTop (alias). */
    fun sauClearHist(top: Float, maxTop: Float): Float = kepScrollTop(top, maxTop)

    /**
     * Lift the scroll offset to the blank-row floor before clamping to max.
     * A negative rawTop is returned unchanged.
     */
    fun blankFloorTop(rawTop: Float, blankMin: Float, maxTop: Float): Float {
        // Unlike kepScrollTop, a negative offset is passed through rather than clamped.
        if (rawTop < 0f) return rawTop
        val mt = maxOf(0f, maxTop)
        // The floor is capped at max: blankMin 80, maxTop 50 and rawTop 10 give 50.
        val floor = minOf(maxOf(0f, blankMin), mt)
        val lifted = if (floor > 0f && rawTop < floor) floor else rawTop
        return kepScrollTop(lifted, mt)
    }

    /** Skip publishing an offset that differs by less than epsilon. */
    fun shouldSetOffset(from: Float, to: Float, epsilon: Float = 0.5f): Boolean =
        abs(to - from) >= epsilon

    /** Top is within 40 of the top while more history exists and nothing is loading. */
    fun nenXinHistory(top: Float, histFrom: Int, histLoading: Boolean, histTotal: Int): Boolean {
        if (histLoading) return false
        if (histTotal <= 0) return false
        // histFrom 0 means nothing earlier remains to fetch.
        if (histFrom == 0) return false
        return top < 40f
    }

    /** Early-fetch threshold: raised above the blank-min floor while the history is empty. */
    fun earlyHistThreshold(histEmpty: Boolean, blankMin: Float): Float =
        if (histEmpty) Math.max(120f, blankMin + 24f) else 40f

    /**
     * Height of the leading all-blank rows, less one row.
     */
    fun leadingBlankHeight(rows: List<List<GotmuxLogic.Cell>>, cellH: Float): Float {
        if (cellH <= 0f || rows.isEmpty()) return 0f
        var firstContent = rows.size
        for ((i, row) in rows.withIndex()) {
            // Whitespace-only cells count as blank, and so does a row with no cells.
            val isBlank = row.all { it.t.trim().isEmpty() }
            if (!isBlank) { firstContent = i; break }
        }
        if (firstContent <= 0) return 0f
        // Three blank rows at cellH 20 give 40; if every row is blank, all but one count.
        return (firstContent - 1).coerceAtLeast(0) * cellH
    }
}
