package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

/** Maps a list index to the content type of the item at that index. */
internal class RecentTabContentTypeAt(
    private val contentType: (Any?) -> Any?, private val items: List<RecentChat>
) : (Int) -> Any? {
    /**
     * The index must point into the same items list the caller is showing.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
