/*
 * Fetches devices from the app's devices endpoint with the session's HTTP client, and parses the
 * body only when the response is successful.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice

internal suspend fun loadDevices(session: AGSSession, context: Context): List<CloudDevice> =
    try {
        session.http.get(AGSAuthConfig.endpoint(context, "api/app/devices"))
            .use { resp -> if (resp.isSuccessful) parseDevices(resp.body?.string().orEmpty()) else emptyList() }
    } catch (ignored: Throwable) {
        emptyList()
    }
