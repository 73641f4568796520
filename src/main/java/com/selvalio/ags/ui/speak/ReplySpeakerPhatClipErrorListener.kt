/*
 * Handles a MediaPlayer error by clearing the speaking and clip fields and entering Idle, then
 * resumes the waiting continuation with success rather than an exception.
 */
package com.selvalio.ags.ui.speak

import android.media.MediaPlayer

import kotlin.Unit
import kotlin.coroutines.Continuation

/** Resets the clip state on a playback error and resumes [cont]. */
internal class PhatClipErrorListener(private val me: ReplySpeaker, private val cont: Continuation<kotlin.Unit>) :
    MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        me.speaking = false; me.isPlayingClip = false
        me.playingClipID = null; me.enterAudio(ReplySpeaker.AudioPhase.Idle)
        cont.resumeWith(Result.success(Unit))
        // Returning true marks the error handled, so MediaPlayer skips the completion callback.
        return true
    }
}
