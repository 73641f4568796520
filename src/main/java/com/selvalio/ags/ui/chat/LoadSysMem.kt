package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/** Đọc sysmem từ host. */
suspend fun loadSysMem(ctx: Context, session: AGSSession, target: ConvTarget): Pair<Double, Double>? =
    HostClient(ctx, session, target).sysMem()
