package com.selvalio.ags.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.selvalio.ags.data.ConvTarget

// reloadCurrentPrompts — forwards every piece of sheet state to `reloadCurrent`.
internal suspend fun reloadCurrentPrompts(conversationId: Int, hasProject: Boolean, records: SnapshotStateList<PromptRecord>, projectId: Int?, scope: MutableState<HistScope>, ctx: Context, mockMode: Boolean, localDraftKey: String, shotMode: String, draftText: MutableState<String>, agentId: String, favs: PromptFavStore, favIds: SnapshotStateList<Int>, favRecords: SnapshotStateList<PromptRecord>, loading: MutableState<Boolean>, favNextBeforeId: MutableState<Long>, favHasMore: MutableState<Boolean>, favLoadingMore: MutableState<Boolean>, favCount: MutableState<Int>, api: PromptApi, total: MutableState<Int>, errorText: MutableState<String>, target: ConvTarget, nextBeforeId: MutableState<Long>, hasMore: MutableState<Boolean>, matchCount: MutableState<Int>, fetchedAt: MutableState<Long>, query: MutableState<String>, scanningMore: MutableState<Boolean>, loadingMore: MutableState<Boolean>, sosTins: SnapshotStateList<SosDB.Tin>, sosHasMore: MutableState<Boolean>) = reloadCurrent(conversationId, hasProject, records, projectId, scope, ctx, localDraftKey, draftText, sosTins, query, sosHasMore, mockMode, shotMode, agentId, favs, favIds, favRecords, loading, favNextBeforeId, favHasMore, favLoadingMore, favCount, api, total, errorText, target, nextBeforeId, hasMore, matchCount, fetchedAt, scanningMore, loadingMore)
