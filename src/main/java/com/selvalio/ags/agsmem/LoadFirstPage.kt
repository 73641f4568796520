/*
 * Fetches the first sheet page with a null cursor and applies it through applySheetPage with
 * append = false, keeping loading true while the suspending fetch runs.
 */
package com.selvalio.ags.agsmem

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

// Load trang đầu + áp dụng.
internal suspend fun loadFirstPage(
    loading: MutableState<Boolean>, ctx: Context, conv: Int, session: AGSSession, target: ConvTarget,
    agent: MutableState<String>, tieuDe: MutableState<String>, conNua: MutableState<Boolean>,
    lans: MutableState<List<AgsmemKQLan>>, fail: MutableState<AgsmemKQLogic.LoadFail?>,
) {
    loading.value = true
    fetchSheet(ctx, conv, session, target, null)
        .onSuccess { page ->
            applySheetPage(agent, tieuDe, conNua, lans, page, append = false)
            // Clearing fail on success lets a reload remove an error left by an earlier attempt.
            fail.value = null
        }
        .onFailure { e -> fail.value = AgsmemKQLogic.LoadFail.Other(e.message ?: "lỗi") }
    loading.value = false
}
