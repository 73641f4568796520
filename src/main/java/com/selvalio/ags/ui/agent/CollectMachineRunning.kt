/*
 * Mirrors the running-set flow of the PTY events into the shared machine-running map.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.ConvTarget

suspend inline fun collectMachineRunning(events: PtyEvents, machineRunning: SnapshotStateMap<String, Set<String>>, target: ConvTarget) {
    // Each emission replaces the set stored under the target's cache key; collect suspends until
    // the flow ends.
    events.running.collect { machineRunning[target.cacheKey] = it }
}
