/*
 * Runs one HostUpdateCenter refresh for target t, passing the application context instead of the
 * caller's.
 */
package com.selvalio.ags.net

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

internal suspend fun watch(ctx: Context, session: AGSSession, t: ConvTarget) =
    HostUpdateCenter.refresh(ctx.applicationContext, session, t)
