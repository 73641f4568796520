/*
 * Mirrors the synced flag flow of the PTY events into the shared machine-synced map.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.ConvTarget

suspend inline fun collectMachineSynced(events: PtyEvents, machineSynced: SnapshotStateMap<String, Boolean>, target: ConvTarget) {
    // Each emission overwrites the flag stored under the target's cache key; collect suspends
    // until the flow ends.
    events.synced.collect { machineSynced[target.cacheKey] = it }
}
