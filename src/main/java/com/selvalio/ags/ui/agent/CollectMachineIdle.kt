/*
 * Mirrors the idle-set flow of the PTY events into the shared machine-idle map.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.ConvTarget

suspend inline fun collectMachineIdle(events: PtyEvents, machineIdle: SnapshotStateMap<String, Set<String>>, target: ConvTarget) {
    // Each emission replaces the set stored under the target's cache key; collect suspends until
    // the flow ends.
    events.idle.collect { machineIdle[target.cacheKey] = it }
}
