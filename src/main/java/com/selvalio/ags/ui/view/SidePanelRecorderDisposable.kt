/*
 * Effect cleanup for the side panel's recorder: it cancels an unfinished recording and stops the
 * status service, then stops playback.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.selvalio.ags.net.QNPlayer
import com.selvalio.ags.service.AgentStatusService

/** DisposableEffectResult: cancel an unclosed recording + stop the player. */
class SidePanelRecorderDisposable(
    private val recorder: NoteRecorder,
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() {
        if (recorder.recording) {
            recorder.cancel()
            AgentStatusService.stop(ctx)
        }
        // Playback stops whether or not a recording was active.
        QNPlayer.stop()
    }
}
