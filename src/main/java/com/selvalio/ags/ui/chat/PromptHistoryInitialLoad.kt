/*
 * Starts the prompt history sheet's first load at once by handing every piece of its state to
 * reloadCurrent. It neither reads nor changes that state itself. Records, favorites, SOS tins, the
 * draft text, paging cursors, counters and loading flags all pass through unchanged, so how they
 * get filled is decided entirely inside reloadCurrent.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.selvalio.ags.data.ConvTarget

/**
 * Effect: reload ngay (không đợi).
 */
internal suspend fun promptHistoryInitialLoad(
    conversationId: Int,
    hasProject: Boolean,
    records: SnapshotStateList<PromptRecord>,
    projectId: Int?,
    scope: MutableState<HistScope>,
    ctx: Context,
    localDraftKey: String,
    draftText: MutableState<String>,
    sosTins: SnapshotStateList<SosDB.Tin>,
    query: MutableState<String>,
    sosHasMore: MutableState<Boolean>,
    mockMode: Boolean,
    shotMode: String,
    agentId: String,
    favs: PromptFavStore,
    favIds: SnapshotStateList<Int>,
    favRecords: SnapshotStateList<PromptRecord>,
    loading: MutableState<Boolean>,
    favNextBeforeId: MutableState<Long>,
    favHasMore: MutableState<Boolean>,
    favLoadingMore: MutableState<Boolean>,
    favCount: MutableState<Int>,
    api: PromptApi,
    total: MutableState<Int>,
    errorText: MutableState<String>,
    target: ConvTarget,
    nextBeforeId: MutableState<Long>,
    hasMore: MutableState<Boolean>,
    matchCount: MutableState<Int>,
    fetchedAt: MutableState<Long>,
    scanningMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    ) {
    // Arguments go by position, in the same order as this function's parameters. Neighbours such
    // as favHasMore and favLoadingMore, or scanningMore and loadingMore, share a type, so
    // misordering them would still compile but wire up the wrong flags.
    reloadCurrent(
        conversationId, hasProject, records, projectId,
        scope, ctx, localDraftKey, draftText,
        sosTins, query, sosHasMore,
        mockMode, shotMode, agentId, favs, favIds,
        favRecords, loading, favNextBeforeId, favHasMore, favLoadingMore, favCount,
        api, total, errorText,
        target, nextBeforeId, hasMore,
        matchCount, fetchedAt, scanningMore, loadingMore,
    )
}
