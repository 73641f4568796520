package com.selvalio.ags.chat.gotmux

import kotlin.math.floor

/**
 * Phone grid planner: computes the phone's own grid size and whether a grid fits the viewport.
 */
object PhoneGrid {
    /** The phone's own cols×rows for a given transcript width + font cell + chrome. */
    fun desired(
        width: Double, height: Double, chrome: Double, cellW: Double, cellH: Double, minCols: Int,
    ): Pair<Int, Int>? {
        // Written as a negation so that NaN inputs also return null.
        if (!(width > 10 && height > 10 && cellW > 0 && cellH > 0)) return null
        val usableH = maxOf(10.0, height - chrome)
        // For example, width 400 and cellW 9 give 44 cols, raised to minCols if that is smaller.
        val cols = maxOf(minCols, floor(width / cellW).toInt())
        val rows = maxOf(10, floor(usableH / cellH).toInt())
        return cols to rows
    }

    /** True when the current cols×rows fits inside the viewport. */
    fun fits(
        width: Double, height: Double, chrome: Double, cellW: Double, cellH: Double, cols: Int, rows: Int,
    ): Boolean {
        if (cellW <= 0 || cellH <= 0 || cols <= 0 || rows <= 0) return false
        val usableH = maxOf(10.0, height - chrome)
        // The small tolerance lets an exact fit pass despite floating-point rounding.
        return cols * cellW <= width + 1e-6 && rows * cellH <= usableH + 1e-6
    }

    /**
     * True when no phone size was sent yet and the host has more than 5/4 of the phone's cols.
     * @param hostCols current host pane cols @param phoneCols desired phone cols @param sentSize already sent a phone size
     */
    fun shouldHoldFont(hostCols: Int, phoneCols: Int?, sentSize: Boolean): Boolean {
        if (sentSize || phoneCols == null || phoneCols <= 0) return false
        // This is integer math for hostCols > 1.25 × phoneCols. With phone 80, host 101 holds and
        // host 100 does not.
        return hostCols * 4 > phoneCols * 5
    }

    const val HOLD_MAX = 1.5
}
