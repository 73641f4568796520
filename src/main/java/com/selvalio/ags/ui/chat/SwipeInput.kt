package com.selvalio.ags.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Swipe detection that opens the side panel. Does nothing while the side
 * panel is already shown; the drift tolerance is 40dp.
 */
internal suspend fun PointerInputScope.swipeInput(
    showSide: MutableState<Boolean>,
    useGominal: Boolean,
    density: Density,
    haptic: HapticFeedback,
    gotmuxView: MutableState<GotmuxGridView?>
) {
    // Read once when this block starts, so opening the panel later does not stop the running loop.
    if (showSide.value) return
    // Pixel threshold for this density, e.g. 40dp at density 2 is 80px.
    val thr = 40.dp.toPx()
    awaitEachGesture {
        swipeGesture(useGominal, density, haptic, thr, gotmuxView, showSide)
    }
}
