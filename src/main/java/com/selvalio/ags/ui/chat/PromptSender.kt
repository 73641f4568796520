/*
 * Sends a chat prompt and returns false at once when needConsent reports true. In mock mode it
 * only shows a toast. Otherwise it forwards the text to the stream only while its state is Live,
 * and returns false in any other state.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.ui.personal.ConsentGate

/** Gửi một yêu cầu chat (prompt). ------------ */
private suspend fun promptSender(
  text: String,
  mockMode: Boolean,
  ctx: Context,
  stream: ConvStream,
  consentGate: ConsentGate,
  toast: MutableState<String?>,
  st: State<ConvStream.State>,
): Boolean {
  if (needConsent(consentGate, "Chưa gửi: bạn chưa đồng ý chia sẻ dữ liệu với AI.", {})) return false
  return when {
    mockMode -> { toast.value = "Mock voice_chat"; true }
    st.value == ConvStream.State.Live -> {
      // The mode is "updates" when the speakProgress flag in the ags.native preferences is set,
      // and "final" otherwise; an unset flag counts as false.
      val mode =
        if (ctx.getSharedPreferences("ags.native", 0).getBoolean("ags.native.speakProgress", false)) "updates"
        else "final"
      stream.sendPrompt(text, mode)
      true
    }
    else -> false
  }
}
