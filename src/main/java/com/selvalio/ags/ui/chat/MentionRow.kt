/*
 * Holds one session offered as an @mention candidate.
 */
package com.selvalio.ags.ui.chat

/** Một phiên — ứng viên @mention. */
data class MentionRow(
    val id: Int,
    val title: String,
    val running: Boolean,
    val plug: Boolean,
    val project: String,
    val machine: String,
) {
    /**
     * An empty title falls back to the id, e.g. id 5 gives "Phiên #5".
     */
    val label: String get() = if (title.isEmpty()) "Phiên #$id" else title
}
