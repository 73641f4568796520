/*
 * Returns HealthConnectBridge's steps-permission answer directly, with no load step first.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

private suspend fun checkStepsPermission(ctx: Context): Boolean =
    HealthConnectBridge.hasStepsPermission(ctx)
