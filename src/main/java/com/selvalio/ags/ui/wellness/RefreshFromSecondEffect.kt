package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Identical pass-through to healthStepsScreenRefresh, so it always behaves exactly like refreshFromFirstEffect.
 */
internal suspend fun refreshFromSecondEffect(
    ctx: Context,
    seedMock: Boolean,
    state: MutableState<Load>,
    snap: MutableState<HealthConnectBridge.Snapshot?>,
    permLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
) = healthStepsScreenRefresh(ctx, seedMock, state, snap, permLauncher)
