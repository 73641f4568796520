/*
 * Loads the first page (no cursor) through fetchPage and passes it to applyPage with the append
 * flag set to false, so the page replaces whatever lans held. The loading flag is set for the
 * whole call, and a failure becomes LoadFail.Other in fail.
 */
package com.selvalio.ags.agsmem

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

/** Tải trang đầu (không con trỏ); lỗi ghi vào [fail]. */
suspend fun firstPage(
    loading: MutableState<Boolean>,
    ctx: Context,
    conv: Int,
    session: AGSSession,
    target: ConvTarget,
    agent: MutableState<String>,
    tieuDe: MutableState<String>,
    conNua: MutableState<Boolean>,
    lans: MutableState<List<AgsmemKQLan>>,
    fail: MutableState<AgsmemKQLogic.LoadFail?>,
) {
    loading.value = true
    fetchPage(ctx, conv, session, target, null).onSuccess { page ->
        applyPage(agent, tieuDe, conNua, lans, page, false)
        // fail is cleared only after a success, so an earlier error stays visible while this load
        // runs.
        fail.value = null
    }.onFailure { e ->
        fail.value = AgsmemKQLogic.LoadFail.Other(e.message ?: "lỗi")
    }
    loading.value = false
}
