/*
 * Completion callback for a MediaPlayer clip: clears the speaker's playing flags, sets the audio
 * phase to Idle, then resumes the waiting coroutine.
 */
package com.selvalio.ags.ui.speak

import android.media.MediaPlayer

import kotlin.Unit
import kotlin.coroutines.Continuation

/** Marks playback as finished and resumes [cont]. */
internal class PlayFileCompletionListener(private val me: ReplySpeaker, private val cont: Continuation<kotlin.Unit>) :
    MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        me.speaking = false; me.isPlayingClip = false; me.enterAudio(ReplySpeaker.AudioPhase.Idle)
        // Resuming comes after the reset, so code after the suspension point sees playback already
        // finished.
        cont.resumeWith(Result.success(Unit))
    }
}
