/*
 * Compose disposal result for leaving the chat screen: it runs the optional harness unregister,
 * clears the stream's callbacks, disconnects the stream, and resets DebugHub's open-conversation
 * fields.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.debug.DebugHub

/**
 * Gỡ stream + DebugHub khi rời màn.
 */
internal class ConvStreamTeardown(
  private val unregHarness: (() -> Unit)?, private val stream: ConvStream,
) : DisposableEffectResult {
  override fun dispose() {
    unregHarness?.invoke()
    stream.onSuspend = null; stream.onNewSocket = null
    stream.onGominalGoi = null; stream.onGominalCo = null; stream.onGominalCoLoi = null
    stream.onGominalGhim = null; stream.onGominalNhay = null; stream.onGotmuxNhay = null
    // The callbacks are nulled first, so nothing raised while disconnecting reaches these screen
    // handlers.
    stream.disconnect()
    DebugHub.openConvId = null
    DebugHub.openConvTitle = null
  }
}
