/*
 * Computes how many pixels of an area's bottom edge sit under the keyboard.
 */
package com.selvalio.ags.ui.theme

object KeyboardOverlap {
    fun px(areaBottom: Float, screenH: Int, keyboardPx: Int): Int {
        if (keyboardPx <= 0) return 0
        // Example: screenH 2400 and keyboard 900 put the keyboard top at 1500, so areaBottom 1600
        // gives 100.
        return (areaBottom - (screenH - keyboardPx)).toInt().coerceAtLeast(0)
    }
}
