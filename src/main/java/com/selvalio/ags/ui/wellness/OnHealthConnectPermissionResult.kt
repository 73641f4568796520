/*
 * Runs after a Health Connect permission request: it reloads the bridge, rechecks steps access,
 * then updates the SDK status, the need-permission flag and a tick counter.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

private suspend fun onHealthConnectPermissionResult(
    ctx: Context,
    hcSdk: MutableState<HealthConnectBridge.Sdk>,
    hcNeedPerm: MutableState<Boolean>,
    permTick: MutableState<Int>,
) {
    val hasSteps = hasStepsAfterLoad(ctx)
    hcSdk.value = HealthConnectBridge.sdkStatus(ctx)
    // The flag is true only for Available with no steps access.
    hcNeedPerm.value = hcSdk.value == HealthConnectBridge.Sdk.Available && !hasSteps
    // The tick changes on every call, even when the other values are unchanged.
    permTick.value++
    Log.d("ags.health", "HC xin quyền xong hcSdk=${hcSdk.value} hcPermSteps=$hasSteps")
}
