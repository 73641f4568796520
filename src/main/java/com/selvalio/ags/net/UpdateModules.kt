package com.selvalio.ags.net

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

/**
 * Ủy toàn bộ thân xử lý sang HostUpdateCenter, dùng application context.
 */
internal suspend fun updateModules(ctx: Context, session: AGSSession, t: ConvTarget,
                                   mods: List<HostUpdateLogic.Module>, roiHost: Boolean) =
    HostUpdateCenter.runUpdateModulesBody(ctx.applicationContext, session, t, mods, roiHost, true)
