/*
 * Follows one pointer from its first down and sums its drag until a mainly horizontal move passes
 * thr, a vertical move wins, or the pointer lifts or is consumed elsewhere.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/**
 * Horizontal swipe inside [ChatWithLeftPanel]: opens/closes the left (home)
 * panel or the right panel.
 */
class ChatWithLeftPanelSwipeGesture(
    private val thr: Float,
    private val tap: () -> Unit,
    private val showHomePanel: Boolean,
    private val onShowHomePanel: (Boolean) -> Unit,
    private val hasChat: Boolean,
    private val showRight: MutableState<Boolean>
) {
    suspend fun AwaitPointerEventScope.handle() {
        val down = awaitFirstDown(requireUnconsumed = false)
        var dx = 0f
        var dy = 0f
        while (true) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
            if (ch.isConsumed || !ch.pressed) break
            dx += ch.positionChange().x
            dy += ch.positionChange().y
            // Horizontal must also beat 1.3 times vertical: with thr 100, dx 120 and dy 80 acts
            // (120 > 104), but dy 100 keeps waiting (120 < 130).
            if (abs(dx) > thr && abs(dx) > abs(dy) * 1.3f) {
                // Rightward closes the right panel before opening the home panel; leftward closes
                // the home panel before opening the right one, and opens it only when there is no
                // chat.
                if (dx > 0f) {
                    if (showRight.value) { ch.consume(); tap(); showRight.value = false }
                    else if (!showHomePanel) { ch.consume(); tap(); onShowHomePanel(true) }
                } else {
                    if (showHomePanel) { ch.consume(); tap(); onShowHomePanel(false) }
                    else if (!hasChat && !showRight.value) { ch.consume(); tap(); showRight.value = true }
                }
                // Stops after the first horizontal decision even when nothing changed, so one
                // gesture acts at most once.
                break
            }
            if (abs(dy) > thr * 1.5f && abs(dy) > abs(dx)) break
        }
    }
}
