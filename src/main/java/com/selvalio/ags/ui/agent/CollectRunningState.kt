package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.ConvTarget

// Mirrors the host's running set into the per-host map.
internal suspend fun collectRunningState(
  events: PtyEvents,
  machineRunning: SnapshotStateMap<String, Set<String>>,
  target: ConvTarget
) {
  // Each emission replaces this host's whole set; returns only once the flow ends.
  events.running.collect { running -> machineRunning[target.cacheKey] = running }
}
