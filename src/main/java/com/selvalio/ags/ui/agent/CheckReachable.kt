package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.DeviceId
import okhttp3.OkHttpClient
import okhttp3.Request

// Probe a discovered machine with an authenticated /api/projects request. A 200 keeps it;
// any other status or failure yields null.
internal fun checkReachable(
    machine: LanMachine,
    session: AGSSession,
    context: Context,
    client: OkHttpClient,
): LanMachine? {
    // Malformed URLs and network errors become false rather than propagating.
    val ok = runCatching {
        val builder = Request.Builder().url("${machine.baseUrl}/api/projects").get()
        session.bearerToken()?.let { builder.header("Authorization", "Bearer $it") }
        builder.header("X-Device-Id", DeviceId.current(context))
        // use closes the response to release its connection; only an exact 200 counts, so other
        // 2xx codes also drop the machine.
        client.newCall(builder.build()).execute().use { it.code == 200 }
    }.getOrDefault(false)
    return if (ok) machine else null
}
