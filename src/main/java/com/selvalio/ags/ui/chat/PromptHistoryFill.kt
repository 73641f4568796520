/*
 * Binds the sheet's conversation, project, stores and state holders into one object whose execute
 * runs as a suspending load step. execute reads scopeState and queryState when it runs, so a
 * change between runs can pick a different path. The fill path hands everything, including both
 * ids and hasProject, to promptHistorySheetFillUntilMatched. The paging path calls
 * promptHistorySheetLoadMore and expresses the scope only through which of conversationId and
 * projectId is non-null, plus a page size.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.selvalio.ags.data.ConvTarget

/**
 * Coroutine body of the history load effect. While a search still needs more
 * results it keeps filling until one more match shows up; otherwise it loads
 * the next page for the current scope (chat, project or all).
 */
internal class PromptHistoryFill(
    private val conversationId: Int,
    private val hasProject: Boolean,
    private val projectId: Int?,
    private val scopeState: MutableState<HistScope>,
    private val queryState: MutableState<String>,
    private val favRecords: SnapshotStateList<PromptRecord>,
    private val records: SnapshotStateList<PromptRecord>,
    private val scanningMoreState: MutableState<Boolean>,
    private val hasMoreState: MutableState<Boolean>,
    private val nextBeforeIdState: MutableState<Long>,
    private val favs: PromptFavStore,
    private val favIds: SnapshotStateList<Int>,
    private val ctx: Context,
    private val target: ConvTarget,
    private val loadingMoreState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val api: PromptApi,
    private val favCountState: MutableState<Int>,
    private val matchCountState: MutableState<Int>,
    private val totalState: MutableState<Int>,
) {
    /**
     * Exactly one of the two helpers runs per call, and this method writes no state directly.
     */
    internal suspend fun execute() {
        // The choice depends only on the current scope and query passed to
        // promptHistorySheetNeedsFill; the record lists are not passed into this check.
        if (promptHistorySheetNeedsFill(scopeState, queryState)) {
            // targetMatches is the size of the currently matched list plus one, computed once
            // before the call. With 7 matches shown, the target passed is 8.
            promptHistorySheetFillUntilMatched(
                conversationId = conversationId,
                hasProject = hasProject,
                projectId = projectId,
                records = records,
                scopeState = scopeState,
                queryState = queryState,
                scanningMoreState = scanningMoreState,
                favRecords = favRecords,
                hasMoreState = hasMoreState,
                nextBeforeIdState = nextBeforeIdState,
                favs = favs,
                favIds = favIds,
                ctx = ctx,
                target = target,
                loadingMoreState = loadingMoreState,
                loadingState = loadingState,
                api = api,
                favCountState = favCountState,
                matchCountState = matchCountState,
                totalState = totalState,
                targetMatches = promptHistorySheetMatchedList(favRecords, records, conversationId, projectId, scopeState, queryState).size + 1
            )
        } else {
            // Branches are tried in order. Chat scope pages by conversation at 50 per page, with
            // projectId forced to null even when the sheet has a project.
            when {
                scopeState.value == HistScope.Chat ->
                    promptHistorySheetLoadMore(
                        records = records,
                        favs = favs, favIds = favIds, ctx = ctx, target = target,
                        hasMoreState = hasMoreState, loadingMoreState = loadingMoreState,
                        nextBeforeIdState = nextBeforeIdState, loadingState = loadingState,
                        scanningMoreState = scanningMoreState, api = api,
                        favCountState = favCountState, matchCountState = matchCountState,
                        totalState = totalState, pageSize = 50,
                        conversationId = conversationId, projectId = null
                    )
                // Project scope applies only when hasProject is true; it then pages by projectId
                // at 50 per page with no conversation id. If the scope is Project but hasProject
                // is false, this branch is skipped and the else branch runs instead: both ids are
                // null and the page size is 20, the same as the all-history scope.
                scopeState.value == HistScope.Project && hasProject ->
                    promptHistorySheetLoadMore(
                        records = records,
                        favs = favs, favIds = favIds, ctx = ctx, target = target,
                        hasMoreState = hasMoreState, loadingMoreState = loadingMoreState,
                        nextBeforeIdState = nextBeforeIdState, loadingState = loadingState,
                        scanningMoreState = scanningMoreState, api = api,
                        favCountState = favCountState, matchCountState = matchCountState,
                        totalState = totalState, pageSize = 50,
                        conversationId = null, projectId = projectId
                    )
                else ->
                    promptHistorySheetLoadMore(
                        records = records,
                        favs = favs, favIds = favIds, ctx = ctx, target = target,
                        hasMoreState = hasMoreState, loadingMoreState = loadingMoreState,
                        nextBeforeIdState = nextBeforeIdState, loadingState = loadingState,
                        scanningMoreState = scanningMoreState, api = api,
                        favCountState = favCountState, matchCountState = matchCountState,
                        totalState = totalState, pageSize = 20,
                        conversationId = null, projectId = null
                    )
            }
        }
    }
}
