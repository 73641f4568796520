package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.selvalio.ags.ui.view.AgsGhiChuBus

/**
 * Gỡ cầu ghi chú (AgsGhiChuBus) khi rời màn chat.
 */
internal class GhiChuBindDisposable : DisposableEffectResult {
  /**
   * Binding null detaches the bus from this screen until the next bind.
   */
  override fun dispose() { AgsGhiChuBus.bind(null) }
}
