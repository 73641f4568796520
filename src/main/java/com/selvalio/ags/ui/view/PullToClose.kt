package com.selvalio.ags.ui.view

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Drag-down-to-exit, driven by a manual `detectVerticalDragGestures` + `animate`:
 *  only a past-threshold pull (or a downward release-fling) closes;
 *  everything else — short pull, upward swipe, or modest up/down flick — springs back to the top. */
suspend fun PointerInputScope.detectPullToClose(
    pull: MutableState<Float>,
    convKey: String,
    onClose: () -> Unit,
    userClosed: MutableState<Boolean>,
    pullScope: CoroutineScope,
) {
    // One tracker serves every drag and is reset at each drag start.
    val velocity = VelocityTracker()
    // Closes if the pull exceeds 90dp, or the pull plus a quarter of the release velocity exceeds
    // 250dp. For example, 40 px released at 1000 px/s projects 290 px.
    detectVerticalDragGestures(
        onDragStart = { velocity.resetTracking() },
        onDragEnd = {
            val releaseVel = velocity.calculateVelocity().y
            val down = pull.value + releaseVel * 0.25f        // projected finger-down pull
            if (pull.value > 90.dp.toPx() || down > 250.dp.toPx()) {
                userDismiss(convKey, onClose, userClosed)     // intentional down-drag → close
            } else {
                animateBack(pullScope, pull)                  // anything else (up, short) → top
            }
        },
        onDragCancel = { animateBack(pullScope, pull) },
    ) { change, drag ->
        pull.value = (pull.value + drag).coerceAtLeast(0f)
        // The tracker sees the clamped offset, so upward motion at the top adds no velocity.
        velocity.addPosition(change.uptimeMillis, Offset(0f, pull.value))
    }
}

private fun animateBack(pullScope: CoroutineScope, pull: MutableState<Float>) {
    // The drag callbacks can't suspend, so the spring runs in pullScope.
    pullScope.launch {
        animate(
            pull.value,
            0f,
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f),
        ) { value, _ -> pull.value = value }
    }
}
