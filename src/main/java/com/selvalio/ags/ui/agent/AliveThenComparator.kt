/*
 * Keeps the primary chat ordering and breaks its ties with aliveOf, computed per row from the
 * current key, the running set and the per-machine running map.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.data.RecentChat

/** Tie-break via [aliveOf]: alive rows sort before the rest. */
class AliveThenComparator(private val primary: Comparator<RecentChat>, private val currentKey: String, private val running: Set<String>, private val machineRunning: SnapshotStateMap<String, Set<String>>) : Comparator<RecentChat> {
    override fun compare(a: RecentChat, b: RecentChat): Int {
        // A nonzero primary result returns at once, so aliveOf only decides rows that tie.
        val p = primary.compare(a, b); if (p != 0) return p
        return compareByDescending<RecentChat> { aliveOf(currentKey, running, machineRunning, it) }.compare(a, b)
    }
}
