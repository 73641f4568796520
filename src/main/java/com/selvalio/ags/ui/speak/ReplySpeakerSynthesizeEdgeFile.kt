package com.selvalio.ags.ui.speak

import com.selvalio.ags.net.HostClient

import java.io.File

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Synthesizes `text` for playback within 20 s. Prefers the host's WAV render; falls back to
 * on-device Edge.
 */
internal suspend fun ReplySpeaker.synthesizeEdgeFile(
    client: HostClient?, text: String, hostVoice: String, edgeVoiceId: String,
): File? = withTimeoutOrNull(ReplySpeaker.SYNTH_TIMEOUT_MS) {
    if (client != null) {
        val wav = client.voiceSynthToFile(text, hostVoice)
        // A null host render falls through to Edge, but an exception from the host call
        // propagates.
        if (wav != null) return@withTimeoutOrNull wav
    }
    EdgeTTS.synthesize(ctx, text, edgeVoiceId, rate().toDouble())
}
