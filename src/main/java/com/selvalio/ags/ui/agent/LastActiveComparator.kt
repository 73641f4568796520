/*
 * Breaks ties left by previous with lastOf, passing b before a so the greater lastOf value sorts
 * first.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

internal class LastActiveComparator(private val previous: Comparator<RecentChat>) : Comparator<RecentChat> {
    override fun compare(a: RecentChat, b: RecentChat): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(lastOf(b), lastOf(a))
}
