package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.ui.speak.VoiceChatUpdates

/**
 * Gỡ cả hai mặt khi rời màn: callback câu-hỏi-được-nhận của stream và việc chờ
 * tiếng chat (voiceWait.dung()).
 */
internal class PromptAcceptedDisposable(
  private val stream: ConvStream, private val voiceWait: VoiceChatUpdates,
) : DisposableEffectResult {
  /**
   * Both sides are released together, so neither stays tied to a closed screen.
   */
  override fun dispose() { stream.onPromptAccepted = null; voiceWait.dung() }
}
