/*
 * Watches drags on the Initial pass, before child content sees them, so a swipe over panel content
 * can close the panel. Movement is summed from the first down, and PanelSwipe.shouldClose judges
 * it in dp.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// Gestures starting on the tab strip are ignored; otherwise the drag (in dp) decides whether the panel closes.
internal suspend fun AwaitPointerEventScope.closeOnPanelSwipeGesture(
    onClose: () -> Unit,
    origin: MutableState<Offset>,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val strip = PanelSwipe.tabStrip
    // Adding origin moves the local down position into the space tabStrip is checked in.
    if (strip != null && strip.contains(origin.value + down.position)) return
    var dx = 0f
    var dy = 0f
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val ch = event.changes.firstOrNull { it.id == down.id }
        // Unlike the chat swipe, an already consumed change does not stop tracking here.
        if (ch == null || !ch.pressed) return
        dx += ch.positionChange().x
        dy += ch.positionChange().y
        // Dividing by density turns summed pixels into dp.
        if (PanelSwipe.shouldClose(dx / density, dy / density)) {
            ch.consume(); onClose(); return
        }
        // The vertical exit uses a fixed 48 dp, about 144 px at density 3.
        if (abs(dy) > 48.dp.toPx() && abs(dy) > abs(dx)) return
    }
}
