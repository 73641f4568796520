/*
 * Bundles a reply's prompt id, question, text and conversation and hands them to remember on run.
 */
package com.selvalio.ags.ui.speak

/** speakLatest: records the spoken reply. */
private class SpeakLatestRemember(
    private val speaker: ReplySpeaker,
    private val pid: Int,
    private val q: String,
    private val text: String,
    private val conv: Int
) {
    fun run() {
        speaker.remember(pid, q, text, conv)
    }
}
