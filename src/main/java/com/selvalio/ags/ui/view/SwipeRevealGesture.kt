/*
 * Tracks one horizontal swipe on a row, clamping the offset between -full and 0, then on release
 * animates to closed after a full-swipe action, open at -total, or closed.
 */
package com.selvalio.ags.ui.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.swipeRevealGesture(
    off: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    full: Float,
    total: Float,
    density: Float,
    onOpen: (Long?) -> Unit,
    onFullSwipe: () -> Unit,
    id: Long,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val pointerId = down.id
    // Claim the gesture for leftward drags, or any drag while the row is already open
    val dragged = awaitHorizontalTouchSlopOrCancellation(pointerId) { change, over ->
        if (over < 0f || off.value < -1f) change.consume()
    } ?: return
    // Rightward drags on a closed row stay unconsumed and are left to other handlers.
    if (!dragged.isConsumed) return
    horizontalDrag(dragged.id) { c ->
        scope.launch { off.snapTo((off.value + c.positionChange().x).coerceIn(-full, 0f)) }
        c.consume()
    }
    val v = -off.value
    scope.launch {
        when {
            // v is the revealed width; with total 200 and density 2, above 340 triggers the full
            // swipe.
            v > total + density * 70f -> {
                off.animateTo(0f)
                onOpen(null)
                onFullSwipe()
            }
            // Past half the action width the row stays open.
            v > total / 2 -> {
                off.animateTo(-total)
                onOpen(id)
            }
            else -> {
                off.animateTo(0f)
                onOpen(null)
            }
        }
    }
}
