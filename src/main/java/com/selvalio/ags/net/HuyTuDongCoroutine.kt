package com.selvalio.ags.net

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hủy tự động cập nhật cho host cụ thể trên IO; lỗi bị bỏ qua. */
internal suspend fun huyTuDongCoroutine(appCtx: Context?, session: AGSSession, target: ConvTarget) {
    withContext(Dispatchers.IO) {
        // A null appCtx throws inside runCatching, so the request is skipped without an error.
        runCatching { HostClient(appCtx!!, session, target).rawPostSlow("api/updates/huy-tu-dong", "{}", 20) }
    }
}
