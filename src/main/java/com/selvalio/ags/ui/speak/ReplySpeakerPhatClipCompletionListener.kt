/*
 * Handles MediaPlayer completion for a clip by clearing the speaking and clip fields, zeroing
 * clipPosition and entering Idle before it resumes the waiting continuation.
 */
package com.selvalio.ags.ui.speak

import android.media.MediaPlayer

import kotlin.Unit
import kotlin.coroutines.Continuation

/** Resets the clip state when the clip finishes and resumes [cont]. */
internal class PhatClipCompletionListener(private val me: ReplySpeaker, private val cont: Continuation<kotlin.Unit>) :
    MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        me.speaking = false; me.isPlayingClip = false
        me.playingClipID = null; me.clipPosition = 0.0; me.enterAudio(ReplySpeaker.AudioPhase.Idle)
        // This resumes last, so the suspended caller sees the reset state.
        cont.resumeWith(Result.success(Unit))
    }
}
