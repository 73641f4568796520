/*
 * Runs the chat swipe detector once per gesture, for as long as this pointer-input coroutine
 * lives.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

suspend fun PointerInputScope.chatPanelPointerInput(
    showHomePanel: Boolean,
    tap: () -> Unit,
    onShowHomePanel: (Boolean) -> Unit,
) {
    // The 40 dp threshold is converted to pixels with the current density.
    val thr = 40.dp.toPx()
    awaitEachGesture {
        chatSwipeGesture(thr, showHomePanel, tap, onShowHomePanel)
    }
}
