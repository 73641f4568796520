/*
 * Appends the next page after the current contents of lans. The cursor comes from nextCursor over
 * the current state, fetchPage loads the page, and applyPage with the append flag set to true
 * merges it. moreLoading is set during the call, and any error message goes into moreFail.
 */
package com.selvalio.ags.agsmem

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

/** Tải thêm trang kế tiếp từ con trỏ của danh sách hiện có; lỗi ghi vào [moreFail]. */
suspend fun loadMorePageAgain(
    moreLoading: MutableState<Boolean>,
    moreFail: MutableState<String?>,
    lans: MutableState<List<AgsmemKQLan>>,
    agent: MutableState<String>,
    tieuDe: MutableState<String>,
    ctx: Context,
    conv: Int,
    session: AGSSession,
    target: ConvTarget,
    conNua: MutableState<Boolean>,
) {
    moreLoading.value = true
    // Reset first so a stale message is gone during the retry. If the exception message is null,
    // moreFail also stays null on failure.
    moreFail.value = null
    val cur = AgsmemKQLogic.nextCursor(
        AgsmemKQPage(lans.value, true, agent.value, tieuDe.value),
    )
    // On success conNua, agent and tieuDe are updated by applyPage together with the list.
    fetchPage(ctx, conv, session, target, cur).onSuccess { page ->
        applyPage(agent, tieuDe, conNua, lans, page, true)
    }.onFailure { e -> moreFail.value = e.message }
    moreLoading.value = false
}
