package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice
import com.selvalio.ags.ui.agent.parseDevices

/** Fetches the signed-in user's cloud-device list from `/api/app/devices`.
 *  Returns the parsed devices, or null if the response isn't successful. */
internal class DeviceFetcher(
    private val session: AGSSession,
    private val ctx: Context,
) {
    /**
     * `use` closes the response on every path. A successful reply with no body is parsed as empty
     * text, so null means only a failed status.
     */
    fun run(): List<CloudDevice>? =
        session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { resp ->
            if (!resp.isSuccessful) null else parseDevices(resp.body?.string().orEmpty())
        }
}
