package com.selvalio.ags.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Density
import com.selvalio.ags.ui.view.SidePanelLayout
import kotlin.math.abs

/**
 * One swipe gesture, called inside a [swipeInput] event loop, at the Initial pass.
 * Opens the side panel on a qualifying swipe; gives up when the pointer is
 * released or a vertically dominant drift exceeds the tolerance.
 */
internal suspend fun AwaitPointerEventScope.swipeGesture(
    useGominal: Boolean, density: Density,
    haptic: HapticFeedback,
    thr: Float,
    gotmuxView: MutableState<GotmuxGridView?>,
    showSide: MutableState<Boolean>
) {
    // Listening at the Initial pass without requiring an unconsumed down means children that
    // consume the press do not hide it from this gesture.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Checked once per gesture, at the down. A missing grid view counts as allowing the swipe.
    val inRight = useGominal ||
        (gotmuxView.value?.swipeAllowed(true) != false)
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val ch = ev.changes.firstOrNull() ?: break
        val dxPx = ch.position.x - down.position.x
        val dyPx = ch.position.y - down.position.y
        // shouldOpenSwipe takes dp, so the threshold is the same on every screen density.
        val dxDp = dxPx / density.density
        val dyDp = dyPx / density.density
        if (inRight
            && SidePanelLayout.shouldOpenSwipe(dxDp, dyDp, 40f)
        ) {
            // Consuming here keeps children from also acting on this move.
            ch.consume()
            showSide.value = true
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            break
        }
        // Give up on vertical drift: dy must dominate and pass thr horizontally or 1.5×thr
        // vertically (density 2: 80px, 120px).
        if (((abs(dxPx) > thr || abs(dyPx) > thr * 1.5f)
                && abs(dyPx) > abs(dxPx))
            || !ch.pressed) break
    }
}
