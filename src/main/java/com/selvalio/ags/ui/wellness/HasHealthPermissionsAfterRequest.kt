/*
 * Returns HealthConnectBridge.hasAllPermissions for context; handleHealthPermissionResult calls it
 * after a permission request.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

internal suspend fun hasHealthPermissionsAfterRequest(context: Context): Boolean =
    HealthConnectBridge.hasAllPermissions(context)
