package com.selvalio.ags.ui.agent

import android.content.Context

import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice

/** Fetch danh sách máy khi quét LAN (gọi ở IO bởi [lanDevicesNext]); lỗi HTTP ném ra để được bắt thành `DevicesResult.Failed`. */
internal fun lanDevicesFetch(session: AGSSession, ctx: Context): List<CloudDevice> =
    session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { r ->
        if (!r.isSuccessful) throw Exception("HTTP ${r.code}")
        // Reached only on a successful status. A missing body is parsed as an empty string.
        parseDevices(r.body?.string() ?: "")
    }
