/*
 * Runs a single speech recognition session and hands back its text through a suspending call.
 * listenOnce suspends, then does all recognizer work on the main looper: it creates the
 * recognizer, arms a timeout, registers a listener and starts listening. Partial and final results
 * pass through one VoiceSplitLogic.GomChu instance. Every way the session can end goes through one
 * local guard that releases the recognizer and resumes the caller once: a final result, a
 * recognizer error, the timeout or a failed start. Failures surface as the three VoiceSpeechError
 * subclasses.
 */
package com.selvalio.ags.ui.speak

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One-shot speech-to-text through the system [SpeechRecognizer], asking the provider to prefer offline recognition.
 */
object VoiceOnDeviceSpeech {
    /**
     * Sealed, so callers can branch exhaustively on Denied, Empty and Unsupported, and each one
     * carries a fixed user-facing message.
     */
    sealed class VoiceSpeechError(message: String) : Exception(message) {
        class Denied : VoiceSpeechError("Chưa cấp quyền nhận dạng giọng nói.")
        class Empty : VoiceSpeechError("Không nghe ra chữ.")
        class Unsupported : VoiceSpeechError("Máy không hỗ trợ chép lời on-device.")
    }

    /**
     * listenOnce checks this first, so a device with no recognition service fails fast with
     * Unsupported before any work is posted to the main thread.
     */
    fun isAvailable(ctx: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)

    /**
     * Returns the recognized utterance.
     * Cancellation posts [SpeechRecognizer.cancel] and [SpeechRecognizer.destroy] to the main thread.
     */
    suspend fun listenOnce(ctx: Context, language: String = "vi-VN", timeoutMs: Long = 20_000): String {
        if (!isAvailable(ctx)) throw VoiceSpeechError.Unsupported()
        // The recognizer is created from the application context, not from the context that was
        // passed in.
        val app = ctx.applicationContext
        return suspendCancellableCoroutine { cont ->
            val main = Handler(Looper.getMainLooper())
            // SpeechRecognizer must be created and driven from the main thread, so the whole
            // session runs inside this post.
            main.post {
                val sr = SpeechRecognizer.createSpeechRecognizer(app)
                val gom = VoiceSplitLogic.GomChu()
                // This flag is only read and written on the main thread, so a plain var is enough
                // for the once-only guard.
                var finished = false

                // Finishes at most once: drops pending callbacks, releases the recognizer, then resumes.
                fun runDone(block: () -> Unit) {
                    if (finished) return
                    finished = true
                    // Removes the pending timeout, so it cannot fire after a result or error has
                    // already ended the session.
                    main.removeCallbacksAndMessages(null)
                    runCatching { sr.destroy() }
                    block()
                }

                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    // Up to three candidates may come back, but onResults uses only the first.
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                }

                // With the default 20_000 ms, twenty seconds without a result or error ends the
                // call with Empty.
                val timeout = Runnable {
                    runDone {
                        if (cont.isActive) cont.resumeWithException(VoiceSpeechError.Empty())
                    }
                }

                sr.setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) = Unit
                    override fun onBeginningOfSpeech() = Unit
                    override fun onRmsChanged(rmsdB: Float) = Unit
                    override fun onBufferReceived(buffer: ByteArray?) = Unit
                    override fun onEndOfSpeech() = Unit

                    override fun onError(error: Int) {
                        runDone {
                            if (!cont.isActive) return@runDone
                            // No-speech and network-type errors map to Empty and a permission
                            // error maps to Denied. Any other code, such as an audio error, maps
                            // to Unsupported.
                            when (error) {
                                SpeechRecognizer.ERROR_NO_MATCH,
                                SpeechRecognizer.ERROR_NETWORK,
                                SpeechRecognizer.ERROR_CLIENT,
                                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                                SpeechRecognizer.ERROR_SERVER,
                                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> cont.resumeWithException(VoiceSpeechError.Empty())
                                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> cont.resumeWithException(VoiceSpeechError.Denied())
                                else -> cont.resumeWithException(VoiceSpeechError.Unsupported())
                            }
                        }
                    }

                    override fun onResults(results: Bundle?) {
                        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        val first = matches?.firstOrNull().orEmpty()
                        // The time is passed in seconds, so 12_345 ms becomes 12.345. If nhan
                        // returns null, the trimmed text is empty and the call ends with Empty.
                        val text = gom.nhan(first, 0.0, System.currentTimeMillis() / 1000.0, true)
                        val chốt = text?.trim().orEmpty()
                        runDone {
                            if (!cont.isActive) return@runDone
                            if (chốt.isEmpty()) cont.resumeWithException(VoiceSpeechError.Empty())
                            else cont.resume(chốt)
                        }
                    }

                    override fun onPartialResults(partialResults: Bundle?) {
                        val t = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                        if (t.isNotEmpty()) {
                            // Feed non-final partials into the collector
                            gom.nhan(t, 0.0, System.currentTimeMillis() / 1000.0, false)
                        }
                    }

                    override fun onEvent(eventType: Int, params: Bundle?) = Unit
                })

                // This teardown bypasses runDone, so finished stays false and the timeout stays
                // queued. When the timeout later fires, runDone finds an inactive continuation and
                // only destroys the recognizer again.
                cont.invokeOnCancellation {
                    main.post {
                        runCatching { sr.cancel(); sr.destroy() }
                    }
                }
                // The timeout is armed before startListening, so a session that never calls back
                // still ends.
                main.postDelayed(timeout, timeoutMs)
                try {
                    sr.startListening(intent)
                } catch (e: Exception) {
                    runDone {
                        if (cont.isActive) cont.resumeWithException(VoiceSpeechError.Unsupported())
                    }
                }
            }
        }
    }
}
