package com.selvalio.ags.ui.main

import androidx.compose.ui.input.pointer.PointerEventPass

import com.selvalio.ags.ui.tour.TourEngine

/** Cancel the running tour the moment the user presses anywhere.
 *  Observes in the Initial pass without consuming — taps continue to flow. */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.cancelTourOnPress() {
    while (true) {
        // The Initial pass sees presses before children handle them, and nothing is consumed.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only presses cancel; moves and releases are ignored.
        if (TourEngine.running && event.changes.any { it.pressed }) {
            TourEngine.cancel()
        }
    }
}
