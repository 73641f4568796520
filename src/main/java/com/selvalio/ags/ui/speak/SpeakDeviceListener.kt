package com.selvalio.ags.ui.speak

import android.speech.tts.UtteranceProgressListener
import kotlin.coroutines.Continuation

/** speakDevice UtteranceProgressListener: resumes once the given utterance ends */
private class SpeakDeviceListener(
    private val id: String,
    private val cont: Continuation<Unit>
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        // An error resumes the same way as onDone, so a failed utterance never leaves the caller
        // suspended. Other ids are ignored.
        if (utteranceId == id) cont.resumeWith(Result.success(Unit))
    }
    override fun onDone(utteranceId: String?) {
        if (utteranceId == id) cont.resumeWith(Result.success(Unit))
    }
}
