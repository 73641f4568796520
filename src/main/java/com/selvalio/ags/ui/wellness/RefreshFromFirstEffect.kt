package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Pure pass-through to healthStepsScreenRefresh with identical arguments; it adds no behaviour of its own.
 */
internal suspend fun refreshFromFirstEffect(
    ctx: Context,
    seedMock: Boolean,
    state: MutableState<Load>,
    snap: MutableState<HealthConnectBridge.Snapshot?>,
    permLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
) = healthStepsScreenRefresh(ctx, seedMock, state, snap, permLauncher)
