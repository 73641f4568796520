/*
 * Produces an audio file for text, trying host synthesis before EdgeTTS, and returns null if
 * SYNTH_TIMEOUT_MS elapses first.
 */
package com.selvalio.ags.ui.speak

import com.selvalio.ags.net.HostClient
import java.io.File
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Host synthesis first, then Edge TTS; gives up after 20 s.
 */
private suspend fun ReplySpeaker.synthesizeEdgeFileTimeout(
    client: HostClient?,
    text: String,
    hostVoice: String,
    edgeVoiceId: String
): File? {
    return withTimeoutOrNull(ReplySpeaker.SYNTH_TIMEOUT_MS) {
        // A non-null host file exits the block early; a null client or result falls through to
        // EdgeTTS.
        client?.voiceSynthToFile(text, hostVoice)?.let { return@withTimeoutOrNull it }
        EdgeTTS.synthesize(ctx, text, edgeVoiceId, rate().toDouble())
    }
}
