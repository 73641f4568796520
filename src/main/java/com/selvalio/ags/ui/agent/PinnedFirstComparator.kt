/*
 * Sorts pinned keys first: compareValues ranks false below true, and b is passed before a.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

internal class PinnedFirstComparator(private val pinned: Set<String>) : Comparator<RecentChat> {
    override fun compare(a: RecentChat, b: RecentChat): Int =
        compareValues(b.key in pinned, a.key in pinned)   // pinned first
}
