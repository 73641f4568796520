/*
 * Follows a single pointer from its first down, summing its movement until it settles on a
 * horizontal panel toggle, a vertical drag or release.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

// A mostly horizontal drag past the threshold opens (rightwards) or closes (leftwards) the home panel;
// a mostly vertical drag ends the gesture without action.
internal suspend fun AwaitPointerEventScope.chatSwipeGesture(
    thr: Float,
    showHomePanel: Boolean,
    tap: () -> Unit,
    onShowHomePanel: (Boolean) -> Unit,
) {
    // `requireUnconsumed = false` lets tracking start even if a child already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    var dx = 0f
    var dy = 0f
    while (true) {
        val event = awaitPointerEvent()
        val ch = event.changes.firstOrNull { it.id == down.id }
        // A lost pointer, a lifted finger, or a change consumed by another handler ends the
        // gesture without action.
        if (ch == null || ch.isConsumed || !ch.pressed) return
        dx += ch.positionChange().x
        dy += ch.positionChange().y

        // Horizontal must beat 1.3 times vertical: with thr 100 px, dx 140 and dy 100 qualify
        // since 140 > 130.
        if (abs(dx) > thr && abs(dx) > abs(dy) * 1.3f) {
            val openHome = dx > 0
            // A swipe toward the panel's current state returns without consuming or calling `tap`.
            if (openHome && !showHomePanel) {
                ch.consume(); tap(); onShowHomePanel(true)
            } else if (!openHome && showHomePanel) {
                ch.consume(); tap(); onShowHomePanel(false)
            }
            return
        }
        if (abs(dy) > thr * 1.5f && abs(dy) > abs(dx)) return
    }
}
