/*
 * Hands loadInto two setter lambdas, so the load and snapshot states it produces are written
 * straight into these screen states.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun onPermissionResult(
    ctx: Context,
    seedMock: Boolean,
    state: MutableState<Load>,
    snap: MutableState<HealthConnectBridge.Snapshot>,
) {
    loadInto({ state.value = it }, { snap.value = it }, ctx, seedMock)
}
