/*
 * Collects a Boolean flow into a Compose snapshot map, keyed by the target's cache key.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvalio.ags.data.ConvTarget

import kotlinx.coroutines.flow.FlowCollector

// Per-host synced flag.
internal class MachineSyncedCollector(
  private val machineSynced: SnapshotStateMap<String, Boolean>,
  private val target: ConvTarget,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // Overwrites the entry, so only the latest emission is kept.
    machineSynced[target.cacheKey] = value
  }
}
