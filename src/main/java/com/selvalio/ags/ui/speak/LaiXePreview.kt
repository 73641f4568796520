/*
 * Switches the speaker into the playback audio phase, then plays the voice preview.
 */
package com.selvalio.ags.ui.speak

/** Nghe thử giọng. */
internal suspend fun laiXePreview(speaker: ReplySpeaker) {
    speaker.enterAudio(ReplySpeaker.AudioPhase.Playback)
    speaker.preview()
}
