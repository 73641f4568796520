package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.delay

/**
 * Sau delay 250ms, fill thêm trang cho tới khi có kết quả khớp (tới khi đủ 30 câu khớp).
 */
internal suspend fun promptHistoryFillAfterDelay(
    conversationId: Int,
    hasProject: Boolean,
    projectId: Int?,
    records: SnapshotStateList<PromptRecord>,
    scope: MutableState<HistScope>,
    query: MutableState<String>,
    scanningMore: MutableState<Boolean>,
    favRecords: SnapshotStateList<PromptRecord>,
    hasMore: MutableState<Boolean>,
    nextBeforeId: MutableState<Long>,
    favs: PromptFavStore,
    favIds: SnapshotStateList<Int>,
    ctx: Context,
    target: ConvTarget,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    api: PromptApi,
    favCount: MutableState<Int>,
    matchCount: MutableState<Int>,
    total: MutableState<Int>
) {
    // delay is cancellable, so if this coroutine is cancelled during the 250 ms wait, the fill
    // never starts.
    delay(250)
    // Arguments go by position in parameter order. loadingMore and loading sit side by side with
    // the same type. targetMatches is how many matches the fill stops at.
    promptHistorySheetFillUntilMatched(
        conversationId, hasProject, projectId,
        records, scope, query, scanningMore,
        favRecords, hasMore, nextBeforeId, favs, favIds, ctx,
        target, loadingMore, loading, api, favCount, matchCount, total,
        targetMatches = 30,
    )
}
