package com.selvalio.ags.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.flow.FlowCollector

/** Stores each idle set a cloud host emits in `otherIdle`, keyed by the
 *  machine target's cache key. Counterpart of [RunningCollector]. */
internal class IdleCollector(
    private val otherIdle: SnapshotStateMap<String, Set<String>>,
    private val machine: OtherMachine,
) : FlowCollector<Set<String>> {
    /**
     * Each emission replaces the whole set under this key, so the latest set wins and an empty set
     * is stored, not removed.
     */
    override suspend fun emit(value: Set<String>) {
        otherIdle[machine.target.cacheKey] = value
    }
}
