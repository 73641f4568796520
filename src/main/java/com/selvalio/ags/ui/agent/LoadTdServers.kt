package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession

/** Servers listed by the cloud. null = request was not successful. */
private fun loadTdServers(ctx: Context, session: AGSSession): List<TdServer>? =
    session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/servers")).use { resp ->
        if (!resp.isSuccessful) return null
        // A missing body is parsed as an empty string, not null. The early null return still
        // closes the response through use.
        parseTdServers(resp.body?.string() ?: "")
    }
