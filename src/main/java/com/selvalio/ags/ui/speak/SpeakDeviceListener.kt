/*
 * Bridges TextToSpeech utterance callbacks to a suspended coroutine, waking it with success when
 * utterance [id] finishes or fails.
 */
package com.selvalio.ags.ui.speak

import android.speech.tts.UtteranceProgressListener

import kotlin.Unit
import kotlin.coroutines.Continuation

/** Resumes [cont] once the utterance [id] is done or fails. */
class SpeakDeviceListener(private val id: String, private val cont: Continuation<kotlin.Unit>) :
    UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}

    @Deprecated("Deprecated in Java") override fun onError(id: String?) {
        // Other utterance ids are ignored; an error resumes normally, so the caller continues
        // instead of throwing.
        if (id == this.id) cont.resumeWith(Result.success(Unit))
    }

    override fun onDone(id: String?) {
        if (id == this.id) cont.resumeWith(Result.success(Unit))
    }
}
