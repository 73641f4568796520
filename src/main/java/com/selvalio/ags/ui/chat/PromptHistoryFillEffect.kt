/*
 * Suspending callback that extends the prompt-history list by one step, using one of two
 * strategies. When promptHistorySheetNeedsFill says the current scope and query need it,
 * promptHistorySheetFillUntilMatched keeps loading until there is one more matching record than
 * now. Otherwise promptHistorySheetLoadMore requests one further page, filtered by conversation or
 * project, with a page size of 50 or 20. The paging, loading, count and favourite state all live
 * in the Compose state objects passed in, which the helpers read and write, so this class keeps no
 * state of its own.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.CoroutineScope

/**
 * Nạp lịch sử prompt: nếu cần lấp đầy thì nạp tới khi có thêm kết quả khớp,
 * nếu không thì nạp thêm theo phạm vi hiện tại (Chat, Project hoặc mặc định).
 */
class PromptHistoryFillEffect(
    private val conversationId: Int,
    private val hasProject: Boolean,
    private val projectId: Int?,
    private val scope: MutableState<HistScope>,
    private val query: MutableState<String>,
    private val favRecords: SnapshotStateList<PromptRecord>,
    private val records: SnapshotStateList<PromptRecord>,
    private val scanningMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val nextBeforeId: MutableState<Long>,
    private val favs: PromptFavStore,
    private val favIds: SnapshotStateList<Int>,
    private val ctx: Context,
    private val target: ConvTarget,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val api: PromptApi,
    private val favCount: MutableState<Int>,
    private val matchCount: MutableState<Int>,
    private val total: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutineScope argument is not used here, and each path ends after exactly one helper
     * call.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
                        // This check runs first, so a scope and query that need filling never fall
                        // through to a plain page load.
                        if (promptHistorySheetNeedsFill(scope, query)) {
                            // The target is one more than the matches already held across
                            // favRecords and records. For example, with 7 matches now, wanted is
                            // 8, so the fill asks for at least one new visible result rather than
                            // a fixed page size.
                            val wanted = promptHistorySheetMatchedList(
                                favRecords,
                                records,
                                conversationId,
                                projectId,
                                scope,
                                query,
                            ).size + 1

                            // Both filters are passed along with wanted, and the helper decides
                            // how far to page.
                            promptHistorySheetFillUntilMatched(
                                conversationId,
                                hasProject,
                                projectId,
                                records,
                                scope,
                                query,
                                scanningMore,
                                favRecords,
                                hasMore,
                                nextBeforeId,
                                favs,
                                favIds,
                                ctx,
                                target,
                                loadingMore,
                                loading,
                                api,
                                favCount,
                                matchCount,
                                total,
                                wanted,
                            )
                            // This return stops the when block below from starting a second load
                            // in the same call.
                            return
                        }

                        // The scope chooses the page size and the last two arguments, which are
                        // the conversation filter and the project filter.
                        when (scope.value) {
                            // Chat scope loads 50 per page, filtered by conversationId only.
                            HistScope.Chat ->
                                promptHistorySheetLoadMore(
                                    records,
                                    favs,
                                    favIds,
                                    ctx,
                                    target,
                                    hasMore,
                                    loadingMore,
                                    nextBeforeId,
                                    loading,
                                    scanningMore,
                                    api,
                                    favCount,
                                    matchCount,
                                    total,
                                    50,
                                    conversationId,
                                    null,
                                )

                            // Project scope uses the project filter only when hasProject is true.
                            HistScope.Project ->
                                if (hasProject) {
                                    // Loads 50 per page, filtered by projectId alone, which is
                                    // passed as given even though its type is nullable.
                                    promptHistorySheetLoadMore(
                                        records,
                                        favs,
                                        favIds,
                                        ctx,
                                        target,
                                        hasMore,
                                        loadingMore,
                                        nextBeforeId,
                                        loading,
                                        scanningMore,
                                        api,
                                        favCount,
                                        matchCount,
                                        total,
                                        50,
                                        null,
                                        projectId,
                                    )
                                } else {
                                    // Without a project, Project scope falls back to the same
                                    // unfiltered 20-item page that the else branch uses.
                                    promptHistorySheetLoadMore(
                                        records,
                                        favs,
                                        favIds,
                                        ctx,
                                        target,
                                        hasMore,
                                        loadingMore,
                                        nextBeforeId,
                                        loading,
                                        scanningMore,
                                        api,
                                        favCount,
                                        matchCount,
                                        total,
                                        20,
                                        null,
                                        null,
                                    )
                                }

                            else ->
                                promptHistorySheetLoadMore(
                                    records,
                                    favs,
                                    favIds,
                                    ctx,
                                    target,
                                    hasMore,
                                    loadingMore,
                                    nextBeforeId,
                                    loading,
                                    scanningMore,
                                    api,
                                    favCount,
                                    matchCount,
                                    total,
                                    20,
                                    null,
                                    null,
                                )
                        }
                    }
}
