package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.ui.speak.VoiceChatUpdates

/** Voice mode: gỡ callback onPromptAccepted + dừng theo dõi chat. */
class VoiceDisposer(
    private val stream: ConvStream,
    private val voiceWait: VoiceChatUpdates
) : DisposableEffectResult {
    override fun dispose() {
        // The stream is not disconnected here; only this callback is dropped and the chat watch
        // stopped.
        stream.onPromptAccepted = null
        voiceWait.dung()
    }
}
