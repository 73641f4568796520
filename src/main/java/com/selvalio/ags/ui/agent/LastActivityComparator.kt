/*
 * Wraps a primary chat ordering and breaks its ties by lastOf, larger values first.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

/** Secondary sort: last activity, newest first. */
class LastActivityComparator(private val primary: Comparator<RecentChat>) : Comparator<RecentChat> {
    override fun compare(a: RecentChat, b: RecentChat): Int {
        // lastOf is only compared when the primary comparator reports a tie.
        val p = primary.compare(a, b); if (p != 0) return p
        return compareByDescending<RecentChat> { lastOf(it) }.compare(a, b)
    }
}
