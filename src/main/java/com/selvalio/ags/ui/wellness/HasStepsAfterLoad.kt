/*
 * On the IO dispatcher, loads HealthConnectBridge and then reports whether steps permission is
 * held.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun hasStepsAfterLoad(ctx: Context): Boolean = withContext(Dispatchers.IO) {
    // The load runs before the permission check, within the same IO block.
    HealthConnectBridge.load(ctx)
    HealthConnectBridge.hasStepsPermission(ctx)
}
