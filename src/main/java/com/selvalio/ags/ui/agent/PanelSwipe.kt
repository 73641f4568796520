package com.selvalio.ags.ui.agent

import androidx.compose.ui.geometry.Rect

/** Quyết định cử vuốt ngang có đóng panel hay không. `suppressed` = tắt hẳn việc đóng bằng vuốt. */
object PanelSwipe {
    @Volatile var suppressed = false

    /** Ngưỡng vuốt (dp) sang trái / sang phải, và tỉ lệ ngang/dọc tối thiểu để tính là cử ngang. */
    const val LEFT_DP = 28f
    const val RIGHT_DP = 40f
    const val RATIO = 1.05f
    /** dxDp âm = vuốt sang trái (kéo ngón về bên trái), dương = sang phải. */
    fun shouldClose(dxDp: Float, dyDp: Float): Boolean {
        if (suppressed) return false
        // A move counts as horizontal only when |dx| > |dy| × 1.05. For example, dx = -30 and dy =
        // 28 passes (30 > 29.4) and closes the panel (30 > 28).
        if (kotlin.math.abs(dxDp) <= kotlin.math.abs(dyDp) * RATIO) return false
        return if (dxDp < 0f) -dxDp > LEFT_DP else dxDp > RIGHT_DP
    }

    /** Vùng tab-strip đã đo; null = chưa có. */
    var tabStrip: Rect? = null
}
