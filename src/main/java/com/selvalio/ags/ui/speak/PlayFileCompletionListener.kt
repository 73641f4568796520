package com.selvalio.ags.ui.speak

import android.media.MediaPlayer
import kotlin.coroutines.Continuation

/** playFile completion → resume continuation */
private class PlayFileCompletionListener(
    private val speaker: ReplySpeaker,
    private val cont: Continuation<Unit>
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        speaker.speaking = false
        speaker.enterAudio(ReplySpeaker.AudioPhase.Idle)
        // State is reset to Idle before resuming, so the resumed caller already sees playback
        // finished.
        cont.resumeWith(Result.success(Unit))
    }
}
