package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

/** Maps a list index to the key of the item at that index. */
internal class RecentTabKeyAt(private val key: (Any?) -> Any?, private val items: List<RecentChat>) : (Int) -> Any? {
    /**
     * items[i] throws for any index outside 0 until items.size.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
