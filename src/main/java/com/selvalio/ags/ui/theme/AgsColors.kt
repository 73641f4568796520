/*
 * Holds the fixed color constants shared by the app's Compose UI.
 */
package com.selvalio.ags.ui.theme

import androidx.compose.ui.graphics.Color

/** Bảng màu của ứng dụng. */
object AgsColors {
    val blue = Color(0xFF0A84FF)
    val green = Color(0xFF30D158)
    val orange = Color(0xFFFF9F0A)
    val red = Color(0xFFFF453A)
    val teal = Color(0xFF40C8E0)
    val cyan = Color(0xFF64D2FF)
    val separator = Color(0xFF38383A)
    /**
     * Colors are ARGB values, and only this one has an alpha below 0xFF, so it blends with
     * whatever lies beneath it.
     */
    val secondaryLabel = Color(0x99EBEBF5)
    val cell = Color(0xFF1C1C1E)
}
