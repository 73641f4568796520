package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Chạy cập nhật cho 1 host trên IO; khi xong thì gỡ entry khỏi runs và gọi refresh(). */
private suspend fun beginUpdateCoroutine(run: SelfUpdateRun, key: String, ctx: Context, session: AGSSession, target: ConvTarget, attach: Boolean) {
    // Passes the application context so the IO work is not tied to the caller's context.
    withContext(Dispatchers.IO) { HostUpdateCenter.start(ctx.applicationContext, session, target, run, attach) }
    // Only a finished run drops its key and refreshes; otherwise the entry stays in runs.
    if (run.finished) {
        HostUpdateCenter.runs.remove(key)
        HostUpdateCenter.refresh(ctx.applicationContext, session, target)
    }
}
