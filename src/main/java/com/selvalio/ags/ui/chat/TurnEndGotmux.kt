/*
 * Waits, then, only when the conversation is idle and displayed in Gotmux mode, tells the current
 * grid view to load the answer and start turn pulses.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.AGSConversation
import kotlinx.coroutines.delay

internal suspend fun turnEndGotmux(
    pty: PtyEvents,
    conversation: AGSConversation,
    displayMode: ConvStream.DisplayMode,
    gotmuxViewState: MutableState<GotmuxGridView?>
) {
    // The idle check happens 1.5 seconds after the call, not immediately.
    delay(1500)
    val idleSet = pty.idle.value
    // The idle set holds string ids, so the conversation id is converted before lookup.
    val idle = idleSet.contains(conversation.id.toString())
    val gotmuxMode = displayMode == ConvStream.DisplayMode.Gotmux
    if (idle && gotmuxMode) {
        // If no grid view is set, both calls are skipped.
        gotmuxViewState.value?.loadAnswerOnTurnEnd()
        gotmuxViewState.value?.startTurnPulses()
    }
}
