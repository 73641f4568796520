package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice

/** Device registry fetch used by the LAN scan. Throws on HTTP error. */
private fun scanLanDevices(ctx: Context, session: AGSSession): List<CloudDevice> =
    session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { resp ->
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        // The body is read only after a successful status, and a missing body is parsed as an
        // empty string.
        parseDevices(resp.body?.string() ?: "")
    }
