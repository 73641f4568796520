/*
 * Error callback for a MediaPlayer clip that ends playback like normal completion, resuming the
 * caller with success rather than an exception.
 */
package com.selvalio.ags.ui.speak

import android.media.MediaPlayer

import kotlin.Unit
import kotlin.coroutines.Continuation

/** Marks playback as finished on an error and resumes [cont]. */
internal class PlayFileErrorListener(private val me: ReplySpeaker, private val cont: Continuation<kotlin.Unit>) :
    MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        me.speaking = false; me.isPlayingClip = false; me.enterAudio(ReplySpeaker.AudioPhase.Idle)
        cont.resumeWith(Result.success(Unit))
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true
    }
}
