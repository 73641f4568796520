package com.selvalio.ags.ui.view

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

import com.selvalio.ags.ui.agent.PanelSwipe

/**
 * Bật PanelSwipe.suppressed khi vuốt ngang được ưu tiên cho tab, tắt lại khi nhả tay.
 */
/** Vuốt ngang dành cho tab khi đã đi quá 24px và ngang rõ hơn dọc (gấp rưỡi). */
internal object PanBegin {
    fun isHorizontalTabPriority(dx: Float, dy: Float): Boolean = abs(dx) > 24f && abs(dx) > 1.5f * abs(dy)
}

private suspend fun PointerInputScope.detectHorizontalTabPan() {
    awaitEachGesture {
        // Initial pass with requireUnconsumed = false sees the down before children do, even if
        // one consumed it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val start = down.position
        var panActive = false
        try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull() ?: break
                val dx = change.position.x - start.x
                val dy = change.position.y - start.y
                // Offsets are cumulative from the first down, and suppression is set at most once
                // per gesture.
                if (!panActive && PanBegin.isHorizontalTabPriority(dx, dy)) {
                    panActive = true
                    PanelSwipe.suppressed = true
                }
                if (event.changes.none { pc -> pc.pressed }) break
            }
        } finally {
            // Runs on release and on cancellation, and clears only a suppression this gesture set.
            if (panActive) PanelSwipe.suppressed = false
        }
    }
}
