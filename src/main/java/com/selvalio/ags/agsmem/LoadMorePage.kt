/*
 * Fetches the page after what lans already holds and applies it with append = true; moreLoading
 * brackets the suspending fetch and a failure puts its message in moreFail.
 */
package com.selvalio.ags.agsmem

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

// Tải trang tiếp (nối vào danh sách hiện có).
internal suspend fun loadMorePage(
    moreLoading: MutableState<Boolean>, moreFail: MutableState<String?>,
    lans: MutableState<List<AgsmemKQLan>>, agent: MutableState<String>, tieuDe: MutableState<String>,
    ctx: Context, conv: Int, session: AGSSession, target: ConvTarget, conNua: MutableState<Boolean>,
) {
    moreLoading.value = true
    // Cleared before fetching so an earlier error does not stay shown during this attempt.
    moreFail.value = null
    val cur = AgsmemKQLogic.nextCursor(AgsmemKQPage(lans.value, true, agent.value, tieuDe.value))
    fetchSheet(ctx, conv, session, target, cur)
        .onSuccess { page -> applySheetPage(agent, tieuDe, conNua, lans, page, append = true) }
        .onFailure { e -> moreFail.value = e.message }
    moreLoading.value = false
}
