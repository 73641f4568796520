/*
 * Orders chats by the isPinnedRow result, which uses the pinned ids and the per-device pin map.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

/** Pinned rows sort first. */
class PinnedRowComparator(private val pinnedIds: Set<Int>, private val pinDevices: Map<Int, String>) : Comparator<RecentChat> {
    /**
     * reversed turns the ascending compareBy into descending order, so larger isPinnedRow results
     * come first.
     */
    override fun compare(a: RecentChat, b: RecentChat) =
            compareBy<RecentChat> { isPinnedRow(pinnedIds, pinDevices, it) }.reversed().compare(a, b)
}
