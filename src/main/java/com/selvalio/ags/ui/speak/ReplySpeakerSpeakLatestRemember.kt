/*
 * Forwards pid, q, text and conv unchanged to the suspending remember.
 */
package com.selvalio.ags.ui.speak

internal suspend fun ReplySpeaker.speakLatestRemember(
    pid: Int, q: String, text: String, conv: Int,
) {
    remember(pid, q, text, conv)
}
