package com.selvalio.ags.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.chat.PtyEvents

/** Collects a cloud host's running StateFlow and publishes each running-set
 *  change into `otherRun`, keyed by the cache key of its `OtherMachine` target. */
internal class RunningWatcher(
    private val events: PtyEvents,
    private val otherRun: SnapshotStateMap<String, Set<String>>,
    private val machine: OtherMachine,
) {
    /**
     * Suspends for as long as the running flow keeps emitting; cancel the calling coroutine to
     * stop updating `otherRun`.
     */
    suspend fun run() {
        events.running.collect(RunningCollector(otherRun, machine))
    }
}
