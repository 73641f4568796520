/*
 * Packages every argument loadFav needs so the favourites load can be started later from a
 * coroutine by calling execute. The constructor keeps the state holders and lists themselves, not
 * copies of their values, so loadFav receives the same objects the caller holds. execute forwards
 * them in the constructor's order and adds a fixed false as the last argument.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FavLoadCoroutine(
    private val mockMode: Boolean,
    private val records: SnapshotStateList<PromptRecord>,
    private val shotMode: String,
    private val projectId: Int?,
    private val conversationId: Int,
    private val agentId: String,
    private val favs: PromptFavStore,
    private val favIds: SnapshotStateList<Int>,
    private val favRecords: SnapshotStateList<PromptRecord>,
    private val loadingState: MutableState<Boolean>,
    private val favNextBeforeIdState: MutableState<Long>,
    private val favHasMoreState: MutableState<Boolean>,
    private val favLoadingMoreState: MutableState<Boolean>,
    private val favCountState: MutableState<Int>,
    private val api: PromptApi,
    private val totalState: MutableState<Int>,
    private val errorTextState: MutableState<String>,
) {
    internal suspend fun execute() {
        loadFav(mockMode, records, shotMode, projectId, conversationId, agentId, favs, favIds, favRecords,
            loadingState, favNextBeforeIdState, favHasMoreState, favLoadingMoreState, favCountState, api,
            totalState, errorTextState, false)
    }
}
