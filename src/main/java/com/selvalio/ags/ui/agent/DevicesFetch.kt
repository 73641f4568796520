package com.selvalio.ags.ui.agent

import android.content.Context

import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice

/** Fetch danh sách máy (gọi ở IO khi tải trong [MachinePicker]); HTTP lỗi thì ném ra. */
internal fun devicesFetch(session: AGSSession, ctx: Context): List<CloudDevice> =
    session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { r ->
        val body = r.body?.string().orEmpty()
        // The body is read before the status check. A non-success response throws with only the
        // code, for example "HTTP 500".
        if (!r.isSuccessful) throw Exception("HTTP ${r.code}") else parseDevices(body)
    }
