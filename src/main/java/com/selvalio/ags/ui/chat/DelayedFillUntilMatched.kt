/*
 * Postpones a prompt-history fill, then runs it against the sheet's shared state, so the fill
 * works on the same record lists, paging cursor, loading flags and counters that the caller holds.
 */
package com.selvalio.ags.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.selvalio.ags.data.ConvTarget

import kotlinx.coroutines.delay

// delayedFillUntilMatched — waits briefly, then forwards to `fillUntilMatched` with a target of 30 matches.
internal suspend fun delayedFillUntilMatched(conversationId: Int, hasProject: Boolean, projectId: Int?, records: SnapshotStateList<PromptRecord>, scope: MutableState<HistScope>, query: MutableState<String>, scanningMore: MutableState<Boolean>, favRecords: SnapshotStateList<PromptRecord>, hasMore: MutableState<Boolean>, nextBeforeId: MutableState<Long>, favs: PromptFavStore, favIds: SnapshotStateList<Int>, ctx: Context, target: ConvTarget, loadingMore: MutableState<Boolean>, loading: MutableState<Boolean>, api: PromptApi, favCount: MutableState<Int>, matchCount: MutableState<Int>, total: MutableState<Int>) {
    // The 250 ms pause is a cancellable suspend point, so cancelling the calling coroutine here
    // skips the fill.
    delay(250)
    // Every parameter passes through unchanged and in order, with 30 appended last.
    promptHistorySheetFillUntilMatched(conversationId, hasProject, projectId, records, scope, query, scanningMore, favRecords, hasMore, nextBeforeId, favs, favIds, ctx, target, loadingMore, loading, api, favCount, matchCount, total, 30)
}
