/*
 * Shared Compose colour constants for the Home screen, referenced by name from one object.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.ui.graphics.Color

// Bảng màu của màn hình Home
object HomeColors {
    val lightGreen = Color(0.55f, 0.95f, 0.6f)
    /**
     * Alpha byte 0x5C makes this fill translucent.
     */
    val fill = Color(0x5C787880)
    val cell = Color(0xFF1C1C1E)
    val gray = Color(0xFF8E8E93)
    val gray3 = Color(0xFF48484A)
    val stopRed = Color(0xFFFF453A)
    val idleCyan = Color(0xFF57E3FF)
    val shellBg = Color(0xFF0F1217)
    val panelBg = Color(0xFF171A21)
}
