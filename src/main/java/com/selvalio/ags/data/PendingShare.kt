package com.selvalio.ags.data

import android.net.Uri

/** The item being sent, its chosen destination, and where to. */
data class PendingShare(
    val text: String? = null,
    val uris: List<Uri> = emptyList(),
    val dest: ShareDest = ShareDest.ASK,
    val picked: RecentChat? = null,
    val convId: Int? = null,
    val targetKey: String? = null,
) {
    /**
     * Text counts as one item only when there are no URIs, so two URIs plus text gives 2, and
     * blank text alone gives 0.
     */
    val count get() = uris.size + if (uris.isEmpty() && !text.isNullOrBlank()) 1 else 0
}
