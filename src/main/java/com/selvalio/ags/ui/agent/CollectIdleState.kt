package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.ConvTarget

// Mirrors the host's idle set into the per-host map.
internal suspend fun collectIdleState(
  events: PtyEvents,
  machineIdle: SnapshotStateMap<String, Set<String>>,
  target: ConvTarget
) {
  // Each emission overwrites, not merges, the idle set stored under cacheKey.
  events.idle.collect { idle -> machineIdle[target.cacheKey] = idle }
}
