package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice

/**
 * Fetch the account's cloud devices; empty when the response is not successful.
 */
suspend fun fetchCloudDevices(session: AGSSession, ctx: Context): List<CloudDevice> =
    session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { r ->
        if (r.isSuccessful) parseDevices(r.body?.string() ?: "") else emptyList()
    }
