/*
 * Restarts the panel-close swipe detector for each new gesture, passing the same close callback
 * and origin state every time.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.closeOnPanelSwipePointerInput(
    onClose: () -> Unit,
    origin: MutableState<Offset>,
) {
    awaitEachGesture {
        closeOnPanelSwipeGesture(onClose, origin)
    }
}
