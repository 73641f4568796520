/*
 * Loads the following page of entries into lans by appending, sets moreLoading during the
 * suspending fetch, and records a failure's message in moreFail after clearing it first.
 */
package com.selvalio.ags.agsmem

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

// Bản thứ hai của loadMorePage, cùng logic.
internal suspend fun loadMorePageAlt(
    moreLoading: MutableState<Boolean>, moreFail: MutableState<String?>,
    lans: MutableState<List<AgsmemKQLan>>, agent: MutableState<String>, tieuDe: MutableState<String>,
    ctx: Context, conv: Int, session: AGSSession, target: ConvTarget, conNua: MutableState<Boolean>,
) {
    moreLoading.value = true
    moreFail.value = null
    // The cursor comes from a page rebuilt from the current lans, agent and tieuDe with the flag
    // set true.
    val cur = AgsmemKQLogic.nextCursor(AgsmemKQPage(lans.value, true, agent.value, tieuDe.value))
    fetchSheet(ctx, conv, session, target, cur)
        .onSuccess { page -> applySheetPage(agent, tieuDe, conNua, lans, page, append = true) }
        .onFailure { e -> moreFail.value = e.message }
    moreLoading.value = false
}
