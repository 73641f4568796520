/*
 * Returns HealthConnectBridge.hasAllPermissions for the given context, unchanged.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

internal suspend fun checkHealthPermissions(context: Context): Boolean =
    HealthConnectBridge.hasAllPermissions(context)
