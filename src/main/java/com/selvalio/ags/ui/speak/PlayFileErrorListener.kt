package com.selvalio.ags.ui.speak

import android.media.MediaPlayer
import kotlin.coroutines.Continuation

/** playFile error → resume continuation and mark the error handled */
private class PlayFileErrorListener(
    private val speaker: ReplySpeaker,
    private val cont: Continuation<Unit>
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        speaker.speaking = false
        speaker.enterAudio(ReplySpeaker.AudioPhase.Idle)
        cont.resumeWith(Result.success(Unit))
        // True marks the error handled, so MediaPlayer won't also call onCompletion and resume a
        // second time.
        return true
    }
}
