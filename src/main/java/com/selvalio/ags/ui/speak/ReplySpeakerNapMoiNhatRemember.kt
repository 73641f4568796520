/*
 * Suspends while passing pid, q, text and conv unchanged to remember.
 */
package com.selvalio.ags.ui.speak

internal suspend fun ReplySpeaker.napMoiNhatRemember(
    pid: Int, q: String, text: String, conv: Int,
) {
    remember(pid, q, text, conv)
}
