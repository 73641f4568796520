package com.selvalio.ags.net

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

/** Lấy thô "api/updates" từ host; lỗi thì trả null. */
internal suspend fun refreshRaw(ctx: Context, session: AGSSession, t: ConvTarget): String? =
    runCatching { HostClient(ctx, session, t).rawGet("api/updates") }.getOrNull()
