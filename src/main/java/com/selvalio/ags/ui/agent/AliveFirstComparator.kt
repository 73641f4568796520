/*
 * Refines a previous ordering: only when previous returns 0 does it compare aliveOf for both
 * chats, passing b before a, so the chat with the greater aliveOf value sorts first.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvalio.ags.data.RecentChat

internal class AliveFirstComparator(
    private val previous: Comparator<RecentChat>, private val currentKey: String,
    private val running: Set<String>, private val machineRunning: SnapshotStateMap<String, Set<String>>,
) : Comparator<RecentChat> {
    override fun compare(a: RecentChat, b: RecentChat): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
            aliveOf(currentKey, running, machineRunning, b), aliveOf(currentKey, running, machineRunning, a)
        )
}
