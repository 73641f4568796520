package com.selvalio.ags.ui.agent

import android.content.Context

import com.selvalio.ags.auth.AGSSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch máy khi quét LAN: chạy [lanDevicesFetch] ở IO — lỗi mạng/HTTP bị bắt bằng
 * `runCatching` và trả [DevicesResult.Failed], thành công trả [DevicesResult.Ok].
 */
internal suspend fun lanDevicesNext(session: AGSSession, ctx: Context): DevicesResult {
    // runCatching wraps withContext, so any throwable, including coroutine cancellation, becomes
    // DevicesResult.Failed and its cause is dropped.
    val r = runCatching { withContext(Dispatchers.IO) { lanDevicesFetch(session, ctx) } }
    return if (r.isSuccess) DevicesResult.Ok(r.getOrThrow()) else DevicesResult.Failed
}
