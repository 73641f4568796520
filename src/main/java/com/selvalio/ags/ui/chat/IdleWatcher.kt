package com.selvalio.ags.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.chat.PtyEvents

/** Collects a cloud host's idle StateFlow and publishes each idle-set change
 *  into `otherIdle`, keyed by the cache key of its `OtherMachine` target.
 *  Mirrors [RunningWatcher]. */
internal class IdleWatcher(
    private val events: PtyEvents,
    private val otherIdle: SnapshotStateMap<String, Set<String>>,
    private val machine: OtherMachine,
) {
    /**
     * Suspends for as long as the idle flow keeps emitting; cancel the calling coroutine to stop
     * updating `otherIdle`.
     */
    suspend fun run() {
        events.idle.collect(IdleCollector(otherIdle, machine))
    }
}
