/*
 * Converts 40 dp to pixels once, then builds a fresh gesture object for every gesture, so each one
 * starts with zero drag totals.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * Pointer input of [ChatWithLeftPanel]: runs [ChatWithLeftPanelSwipeGesture] for each gesture.
 */
class ChatWithLeftPanelSwipeInput(
    private val tap: () -> Unit,
    private val showHomePanel: Boolean,
    private val onShowHomePanel: (Boolean) -> Unit,
    private val hasChat: Boolean,
    private val showRight: MutableState<Boolean>
) {
    suspend fun handle(scope: PointerInputScope) {
        // The threshold follows screen density: at 2.5x it is 100 px.
        val thr = with(scope) { 40.dp.toPx() }
        // showHomePanel and hasChat are fixed at construction; only showRight is read live on each
        // gesture.
        scope.awaitEachGesture {
            with(
                ChatWithLeftPanelSwipeGesture(
                    thr = thr, tap = tap, showHomePanel = showHomePanel,
                    onShowHomePanel = onShowHomePanel, hasChat = hasChat, showRight = showRight
                )
            ) { handle() }
        }
    }
}
