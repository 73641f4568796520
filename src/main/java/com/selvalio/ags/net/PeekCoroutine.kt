package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

/** Làm mới trạng thái cập nhật của 1 host. */
private suspend fun peekCoroutine(ctx: Context, session: AGSSession, target: ConvTarget) {
    // Uses the application context, as beginUpdateCoroutine does, not the caller's.
    HostUpdateCenter.refresh(ctx.applicationContext, session, target)
}
