package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.CloudDevice
import com.selvalio.ags.ui.agent.parseDevices

/** Lấy danh sách máy từ máy chủ; trả rỗng khi phản hồi không thành công. */
suspend fun loadOnlineDevices(session: AGSSession, context: Context): List<CloudDevice> =
    session.http.get(AGSAuthConfig.endpoint(context, "api/app/devices")).use { r ->
        if (r.isSuccessful) parseDevices(r.body?.string().orEmpty()) else emptyList()
    }
