package com.selvalio.ags.ui.agent

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.ConvTarget

/** Mirrors every value of the events' synced flag into [machineSynced] under the target's key; never returns. */
internal suspend fun watchSynced(events: PtyEvents, machineSynced: SnapshotStateMap<String, Boolean>, target: ConvTarget): Nothing =
    events.synced.collect { machineSynced[target.cacheKey] = it }
