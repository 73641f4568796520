/*
 * Fetches the page that follows the rows already in lans and appends it through applyPage with the
 * append flag set to true. The cursor is derived from the current list, so this must run after a
 * first page has been applied. moreLoading is set for the whole call.
 */
package com.selvalio.ags.agsmem

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget

/** Tải thêm trang kế tiếp từ con trỏ của danh sách hiện có; lỗi ghi vào [moreFail]. */
suspend fun loadMorePage(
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
    // The old error is cleared before the request. A failure with a null message leaves moreFail
    // null.
    moreFail.value = null
    // The current state is wrapped in an AgsmemKQPage only so nextCursor can derive the cursor
    // from it.
    val cur = AgsmemKQLogic.nextCursor(
        AgsmemKQPage(lans.value, true, agent.value, tieuDe.value),
    )
    fetchPage(ctx, conv, session, target, cur).onSuccess { page ->
        applyPage(agent, tieuDe, conNua, lans, page, true)
    }.onFailure { e -> moreFail.value = e.message }
    moreLoading.value = false
}
