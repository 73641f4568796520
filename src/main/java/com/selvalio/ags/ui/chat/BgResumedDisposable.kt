package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.selvalio.ags.chat.ConvStream

/**
 * Gỡ callback onBgResumed của stream khi rời màn.
 */
internal class BgResumedDisposable(
  private val stream: ConvStream,
) : DisposableEffectResult {
  /**
   * Clears the callback so a background resume no longer reaches this screen.
   */
  override fun dispose() { stream.onBgResumed = null }
}
