/*
 * Turns text into an MP3 file by streaming it through a WebSocket speech service, gated on a
 * stored consent flag and a fixed voice list. synthesize checks consent, resolves the voice's
 * short name and trims the text, then calls once until an attempt returns non-empty bytes, which
 * it writes to the cache directory. once opens the socket through EdgeTTSLogic, collects binary
 * audio chunks and closes on the turn-end message. It bridges the listener callbacks to a
 * suspended coroutine through the resume and cancel helper classes.
 */
package com.selvalio.ags.ui.speak

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

object EdgeTTS {
    const val CONSENT_KEY = "ags.edgeTTS.consent"
    /**
     * Consent defaults to false, so synthesize returns null until setConsented(ctx, true) has been
     * applied.
     */
    fun consented(ctx: Context) = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).getBoolean(CONSENT_KEY, false)
    fun setConsented(ctx: Context, v: Boolean) = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).edit().putBoolean(CONSENT_KEY, v).apply()

    data class Voice(val id: String, val label: String, val hostVoiceId: String, val short: String = "")
    val voices = listOf(
        Voice("", "Linh (máy)", ""),
        Voice("edge:vi-VN-HoaiMyNeural", "Hoài My (Edge)", "edge-vi-female", "vi-VN-HoaiMyNeural"),
        Voice("edge:vi-VN-NamMinhNeural", "Nam Minh (Edge)", "edge-vi-male", "vi-VN-NamMinhNeural")
    )
    /**
     * The first entry has no host id and never matches, so selecting it yields null.
     */
    fun hostVoiceId(speakVoice: String): String? = voices.firstOrNull { it.id == speakVoice && it.hostVoiceId.isNotEmpty() }?.hostVoiceId
    /**
     * A null id or the first entry's id yields null, which makes synthesize return null before any
     * network work.
     */
    fun voice(id: String?) = voices.firstOrNull { it.id == id && it.id.isNotEmpty() }

    /** Tên giọng Edge (vd `vi-VN-HoaiMyNeural`) của mã giọng host; mã lạ giữ nguyên. */
    fun voiceName(hostVoice: String): String = voices.firstOrNull { it.hostVoiceId == hostVoice }?.short ?: hostVoice

    suspend fun synthesize(ctx: Context, text: String, voiceId: String?, rate: Double = 1.0): File? {
        if (!consented(ctx)) return null
        val v = voice(voiceId) ?: return null
        // When short is blank, the name is derived from the id by EdgeTTSLogic.shortFromId, and a
        // null result aborts.
        val short = v.short.ifEmpty { EdgeTTSLogic.shortFromId(v.id) ?: return null }
        val clean = text.trim()
        if (clean.isEmpty()) return null
        // Up to three attempts, pausing briefly before each retry; failed attempts count as no audio.
        repeat(EdgeTTSLogic.RETRY) { attempt ->
            if (attempt > 0) delay(EdgeTTSLogic.RETRY_GAP_MS)
            // A thrown error, or no turn end within TIMEOUT_MS, becomes null and counts as a failed
            // attempt.
            val bytes = runCatching { withTimeoutOrNull(EdgeTTSLogic.TIMEOUT_MS) { once(clean, short, rate) } }.getOrNull()
            // An empty array comes from onFailure or a close before any audio arrived, and also
            // counts as a failed attempt.
            if (bytes != null && bytes.isNotEmpty()) {
                // A random UUID gives each successful call its own file name.
                val f = File(ctx.cacheDir, "edge-${UUID.randomUUID()}.mp3")
                return withContext(Dispatchers.IO) {
                    f.writeBytes(bytes)
                    f
                }
            }
        }
        return null
    }

    private suspend fun once(text: String, voiceShort: String, rate: Double): ByteArray {
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<ByteArray> { cont ->
                val audio = ArrayList<Byte>()
                val ws = EdgeTTSLogic.openSocket(text, voiceShort, rate, object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        EdgeTTSLogic.audioChunk(bytes.toByteArray())?.let { audio.addAll(it.toList()) }
                    }

                    override fun onMessage(webSocket: WebSocket, message: String) {
                        // A normal close here leads to onClosed, which resumes with the collected
                        // audio.
                        if (EdgeTTSLogic.isTurnEnd(message)) webSocket.close(1000, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        OnClosedResume(cont, audio)()
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        OnFailureResume(cont)()
                    }
                })
                // On cancellation, including the timeout in synthesize, the socket is cancelled so
                // no callbacks outlive the attempt.
                cont.invokeOnCancellation(OnceCancelHandler(ws))
            }
        }
    }
}
