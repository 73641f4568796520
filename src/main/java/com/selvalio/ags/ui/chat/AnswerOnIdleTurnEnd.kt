/*
 * Waits 1.5 seconds, then loads the turn's answer into the Gotmux grid view and starts its pulses,
 * if the conversation is still idle in Gotmux mode.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.AGSConversation
import kotlinx.coroutines.delay

suspend fun answerOnIdleTurnEnd(
    pty: PtyEvents, conversation: AGSConversation,
    displayMode: ConvStream.DisplayMode, gotmuxView: MutableState<GotmuxGridView?>,
) {
    delay(1500)
    // The idle set is matched against the id's string form.
    if (pty.idle.value.contains(conversation.id.toString()) && displayMode == ConvStream.DisplayMode.Gotmux) {
        gotmuxView.value?.loadAnswerOnTurnEnd(); gotmuxView.value?.startTurnPulses()
    }
}
