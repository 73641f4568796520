package com.selvalio.ags.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.ui.personal.ConsentGate

/**
 * Send a voice prompt to the live stream; returns whether it was handled.
 */
internal fun sendVoicePrompt(
    text: String,
    mockMode: Boolean,
    ctx: Context,
    stream: ConvStream?,
    consentGate: ConsentGate,
    toast: MutableState<String?>,
    st: State<ConvStream.State>,
): Boolean {
    // Consent is checked before mock mode, so without consent nothing is sent even when mocking.
    if (needConsent(consentGate,
            msg = "Chưa gửi: bạn chưa đồng ý chia sẻ dữ liệu với AI.") {})
        return false
    if (mockMode) { toast.value = "Mock voice_chat"; return true }
    if (st.value == ConvStream.State.Live) {
        // Speak progress updates if enabled, otherwise only the final answer.
        val progress = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
            .getBoolean("ags.native.speakProgress", false)
        // stream must be non-null whenever the state is Live.
        stream!!.sendPrompt(text, if (progress) "updates" else "final")
        return true
    }
    // Any state other than Live leaves the prompt unsent and reports it unhandled.
    return false
}
