package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/** Hỏi máy đích các id hội thoại đang chạy. */
suspend fun loadRunningIds(ctx: Context, session: AGSSession, target: ConvTarget): Set<Int> =
    HostClient(ctx, session, target).runningIds()
