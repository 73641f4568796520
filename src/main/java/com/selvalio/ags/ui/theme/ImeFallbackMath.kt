package com.selvalio.ags.ui.theme

object ImeFallbackMath {
    // Phần bị che lớn hơn thanh điều hướng quá 100px thì coi là bàn phím.
    fun keyboardPx(screenH: Int, visibleBottom: Int, navPx: Int): Int {
        val h = screenH - visibleBottom
        return if (h > navPx + 100) h else 0
    }

    /**
     * Keyboard 900, nav 126 gives 774; a nonzero IME inset gives 0.
     */
    fun extraPx(imeInsetPx: Int, keyboardPx: Int, navPx: Int): Int =
        if (imeInsetPx > 0 || keyboardPx <= 0) 0
        else (keyboardPx - navPx).coerceAtLeast(0)
}
