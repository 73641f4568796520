/*
 * Sends one GET through the session's HTTP client and hands the body text to parseDevices.
 */
package com.selvalio.ags.ui.agent

import android.content.Context

import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice

// Device list from api/app/devices; empty when the request fails.
internal fun loadCloudDevices(session: AGSSession, ctx: Context): List<CloudDevice> {
  val resp = session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices"))
  // use closes the response on both the early return and the parse path.
  resp.use { r ->
    val body = if (r.isSuccessful) r.body?.string().orEmpty() else return emptyList()
    return parseDevices(body)
  }
}
