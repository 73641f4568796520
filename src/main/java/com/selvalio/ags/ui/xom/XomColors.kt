package com.selvalio.ags.ui.xom

import androidx.compose.ui.graphics.Color
import com.selvalio.ags.ui.theme.AgsColors

// Bảng màu tab Xóm.
object XomColors {
    /**
     * Accent, orange and red follow the app theme; pink and gray are fixed here.
     */
    val accent = AgsColors.blue
    val pink = Color(0xFFFF375F)
    val orange = AgsColors.orange
    val red = AgsColors.red
    val gray = Color(0xFF8E8E93)

    /** Nền thanh, hơi trong suốt. */
    val bar = Color(0xFF1C1C1E).copy(alpha = 0.94f)

    /** Màu biểu cảm của hộp; mọi hộp hiện dùng cam. */
    fun react(box: XomBox): Color = orange
}
