/*
 * Delegates loading to HealthConnectBridge; any exception reaches the caller uncaught.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

private suspend fun loadSnapshot(ctx: Context) =
    HealthConnectBridge.load(ctx)
