package com.selvalio.ags.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.flow.FlowCollector

/** Stores each running set a cloud host emits through [PtyEvents.running] in
 *  `otherRun`, keyed by the machine target's cache key. */
internal class RunningCollector(
    private val otherRun: SnapshotStateMap<String, Set<String>>,
    private val machine: OtherMachine,
) : FlowCollector<Set<String>> {
    /**
     * Each emission replaces the whole set under this key, so the latest set wins and an empty set
     * is stored, not removed.
     */
    override suspend fun emit(value: Set<String>) {
        otherRun[machine.target.cacheKey] = value
    }
}
