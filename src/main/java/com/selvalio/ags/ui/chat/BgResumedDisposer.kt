package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import com.selvalio.ags.chat.ConvStream

/** Gỡ callback onBgResumed khi effect bị huỷ. */
class BgResumedDisposer(
    private val stream: ConvStream
) : DisposableEffectResult {
    override fun dispose() {
        // Only this callback is cleared; the stream itself is left connected.
        stream.onBgResumed = null
    }
}
