/*
 * Builds a bottom sheet that lists past prompts under several scopes and lets the user pick, send,
 * read in full or favourite them. The composable keeps all list, paging and loading state in
 * remembered Compose state and passes it to top-level suspend functions.
 * promptHistorySheetLoadMore fetches one server page, promptHistorySheetFillUntilMatched keeps
 * scanning until a search has enough matches, loadFav reads favourites, and SosDB serves the SOS
 * scope. Effects keyed on the scope, the query and reaching the list end start these loads, and
 * the loading, loadingMore and scanningMore flags they set gate one another. A favourite toggle
 * updates local lists first and reconciles with the server afterwards.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.LocalDrafts
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Page size for SOS journal reads. A read that returns exactly this many rows counts as "more may
 * follow", so a final page of exactly 30 rows costs one extra read that returns nothing.
 */
private const val SOS_PAGE = 30

/**
 * Lịch sử prompt: phạm vi Chat / Dự án / Tất cả / ♥ / SOS, tìm (lọc phía máy, quét thêm trang tới khi đủ câu
 * khớp), tải thêm khi cuộn tới cuối, bấm ♥ để yêu thích; chạm một prompt để đưa vào ô soạn, "Gửi" để gửi luôn.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PromptHistorySheet(
    session: AGSSession,
    target: ConvTarget,
    conversationId: Int,
    projectId: Int?,
    agentId: String,
    mockMode: Boolean,
    onPick: (String) -> Unit,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scopeIo = rememberCoroutineScope()
    // The API client is rebuilt only when the target's cacheKey changes, not on ordinary
    // recompositions.
    val api = remember(target.cacheKey) { PromptApi(ctx, session, target) }
    val favs = remember { PromptFavStore(ctx) }
    val hasProject = projectId != null
    // Empty when no screenshot mode is set. Any non-empty value switches the loads below to sample
    // data, and the value "empty" shows no rows at all.
    val shotMode = remember { PromptHistoryShot.mode(ctx).orEmpty() }
    // Key for this conversation's local draft, shown at the top of the SOS scope.
    val localDraftKey = target.cacheKey + "#" + conversationId
    // The starting scope prefers the screenshot override, then the saved preference. The scope
    // effect saves every later change.
    val scope = remember { mutableStateOf(PromptHistoryShot.initialScope(ctx, hasProject) ?: PromptPrefs.loadScope(ctx, hasProject)) }
    val query = remember { mutableStateOf("") }
    val records = remember { mutableStateListOf<PromptRecord>() }
    val favRecords = remember { mutableStateListOf<PromptRecord>() }
    // Seeded at once from the local favourite store, so hearts show correctly before any page
    // arrives.
    val favIds = remember { mutableStateListOf<Int>().apply { addAll(favs.ids()) } }
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val scanningMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(false) }
    val nextBeforeId = remember { mutableStateOf(0L) }
    val favNextBeforeId = remember { mutableStateOf(0L) }
    val favHasMore = remember { mutableStateOf(false) }
    val favLoadingMore = remember { mutableStateOf(false) }
    val favCount = remember { mutableStateOf(0) }
    // matchCount and total use -1 for "not reported by the server". The footer passes null for
    // negative values.
    val matchCount = remember { mutableStateOf(-1) }
    val total = remember { mutableStateOf(-1) }
    val errorText = remember { mutableStateOf("") }
    val fetchedAt = remember { mutableStateOf(0L) }
    val sosTins = remember { mutableStateListOf<SosDB.Tin>() }
    val sosHasMore = remember { mutableStateOf(false) }
    val sosHist = remember { mutableStateOf<SosDB.Tin?>(null) }
    val draftText = remember { mutableStateOf("") }
    val xemText = remember { mutableStateOf("") }
    val toast = remember { mutableStateOf<String?>(null) }
    // These wrappers are remembered against the callbacks or state they wrap, so rows get the same
    // objects until those change.
    val pick = remember(onPick, onDismiss) { PromptPickAndDismiss(onPick, onDismiss) }
    val send = remember(onSend, onDismiss) { PromptSendAndDismiss(onSend, onDismiss) }
    val showXem = remember(xemText) { PromptXemTextUpdater(xemText) }

    // Each scope change saves the scope, closes any opened SOS entry and loads the new scope from
    // the start through promptHistoryInitialLoad.
    LaunchedEffect(scope.value) {
        PromptPrefs.saveScope(ctx, scope.value)
        sosHist.value = null
        promptHistoryInitialLoad(conversationId, hasProject, records, projectId, scope, ctx, localDraftKey, draftText, sosTins,
            query, sosHasMore, mockMode, shotMode, agentId, favs, favIds, favRecords, loading, favNextBeforeId, favHasMore,
            favLoadingMore, favCount, api, total, errorText, target, nextBeforeId, hasMore, matchCount, fetchedAt, scanningMore, loadingMore)
    }
    // A new search: SOS reads its journal again; the other lists scan on until enough prompts match.
    LaunchedEffect(query.value) {
        // The non-SOS fill is skipped while a first load is running. reloadCurrent starts its own
        // fill once its first page is in, when needsFill holds.
        if (scope.value == HistScope.Sos) reloadCurrentPrompts(conversationId, hasProject, records, projectId, scope, ctx, mockMode,
            localDraftKey, shotMode, draftText, agentId, favs, favIds, favRecords, loading, favNextBeforeId, favHasMore, favLoadingMore,
            favCount, api, total, errorText, target, nextBeforeId, hasMore, matchCount, fetchedAt, query, scanningMore, loadingMore, sosTins, sosHasMore)
        else if (promptHistorySheetNeedsFill(scope, query) && !loading.value) promptHistoryFillAfterDelay(conversationId, hasProject, projectId,
            records, scope, query, scanningMore, favRecords, hasMore, nextBeforeId, favs, favIds, ctx, target, loadingMore, loading, api,
            favCount, matchCount, total)
    }
    // A toast clears itself after 2.4 s. A new message restarts the timer because the effect is
    // keyed on the message.
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(2400); toast.value = null } }

    val listState = rememberLazyListState()
    // True when the last visible item is the last item. With no items, null never equals -1, so
    // the value is false. derivedStateOf recomposes only when this boolean changes.
    val atEnd by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 } }
    // The end of the list is in view: the next page of the scope shown (it keeps coming while the list is short).
    LaunchedEffect(atEnd, scope.value, records.size, favRecords.size, sosTins.size, loading.value) {
        // The keys include the list sizes, so after each page lands the effect reruns and asks for
        // the next page if the end is still visible. A first load or a running scan blocks it.
        if (!atEnd || loading.value || scanningMore.value) return@LaunchedEffect
        when (scope.value) {
            HistScope.Fav -> if (favHasMore.value) loadFav(mockMode, records, shotMode, projectId, conversationId, agentId, favs, favIds,
                favRecords, loading, favNextBeforeId, favHasMore, favLoadingMore, favCount, api, total, errorText, true)
            HistScope.Sos -> if (sosHasMore.value) {
                // SOS paging is by offset: the next read starts at the number of entries already
                // shown and uses the same trimmed query.
                val more = withContext(Dispatchers.IO) { SosDB.shared(ctx).ds(sosTins.size, SOS_PAGE, query.value.trim()) }
                // A short page ends paging. For example, 30 rows mean more may follow, and 12 rows
                // mean the end.
                sosTins.addAll(more); sosHasMore.value = more.size == SOS_PAGE
            }
            else -> if (hasMore.value) PromptHistoryFillEffect(conversationId, hasProject, projectId, scope, query, favRecords, records,
                scanningMore, hasMore, nextBeforeId, favs, favIds, ctx, target, loadingMore, loading, api, favCount, matchCount, total)(this)
        }
    }

    // The sheet opens fully expanded and has no drag handle.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF1C1C1E),
        dragHandle = ComposableSingletonsPromptHistorySheetKt.emptyContent,
    ) {
        // Takes 90% of the height. The list fills what is left through weight(1f).
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(horizontal = 14.dp)) {
            Text("Lịch sử prompt", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a chip sets the scope, which restarts the scope effect and reloads.
                for (s in HistScope.entries) {
                    val on = scope.value == s
                    Text(s.label, color = if (on) Color.Black else Color.White, fontSize = 14.sp,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(if (on) AgsColors.blue else AgsColors.cell)
                            .clickable { scope.value = s }.padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
            // Each keystroke changes the query and so reruns the query effect.
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(vertical = 8.dp), singleLine = true,
                placeholder = { Text("Tìm trong lịch sử…", color = Sec) })
            if (errorText.value.isNotEmpty()) Text(errorText.value, color = AgsColors.red, fontSize = 13.sp)
            toast.value?.let { Text(it, color = AgsColors.orange, fontSize = 13.sp) }
            LazyColumn(Modifier.fillMaxWidth().weight(1f), listState) {
                val s = scope.value
                val hist = sosHist.value
                when {
                    // Project scope without a project shows one placeholder row. reloadCurrent
                    // also returns before fetching in this case.
                    s == HistScope.Project && !hasProject -> item(content = ComposableSingletonsPromptHistorySheetKt.noProjectRow)
                    // An opened SOS entry shows its drafts, read through nhapCua, and the back row
                    // clears sosHist to return to the journal.
                    s == HistScope.Sos && hist != null -> {
                        item { Text("← ${SosDB.gio(hist.chot)}", color = AgsColors.blue, fontSize = 14.sp,
                            modifier = Modifier.clickable { sosHist.value = null }.padding(vertical = 8.dp)) }
                        items(SosDB.shared(ctx).nhapCua(hist.id)) { n -> HistRow(n.text, SosDB.gio(n.luc), pick, showXem, null, {}, send) }
                    }
                    s == HistScope.Sos -> {
                        // The chat's current local draft comes first when it is non-empty.
                        if (draftText.value.isNotEmpty()) item { HistRow(draftText.value, "Nháp hiện tại", pick, showXem, null, {}, send) }
                        // status receives: not loading, false, whether the list is empty with a
                        // blank query, and whether it is empty at all. A null result falls back to
                        // the header text.
                        val status = SosSentLogic.status(!loading.value, false, sosTins.isEmpty() && query.value.isBlank(), sosTins.isEmpty())
                        item { Text(status ?: SosSentLogic.HEADER, color = Sec, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp)) }
                        items(sosTins, key = { it.id }) { t ->
                            HistRow(t.text, SosDB.gio(t.chot) + " · ${t.nNhap} nháp", pick, showXem, null, PromptSosHistReset(t, sosHist), send)
                        }
                    }
                    else -> {
                        val fav = s == HistScope.Fav
                        // The Fav scope filters favRecords, and every other scope filters records.
                        val shown = promptHistorySheetMatchedList(favRecords, records, conversationId, projectId, scope, query)
                        // The no-favourites row waits for loading to end, so it does not appear
                        // during the first read.
                        if (fav && shown.isEmpty() && !loading.value) item(content = ComposableSingletonsPromptHistorySheetKt.noFavoritesRow)
                        val now = System.currentTimeMillis()
                        items(shown, key = { it.id }) { r ->
                            val meta = listOfNotNull(r.atMs?.let { PromptHistoryLogic.ago(now, it) }, r.source?.takeIf { it.isNotEmpty() },
                                SosSentLogic.chatLabel(r.conversationId).takeIf { s != HistScope.Chat }).joinToString(" · ")
                            // The heart's state comes from favIds, so a toggle shows at once.
                            HistRow(r.prompt, meta, pick, showXem, r.id in favIds,
                                PromptFavToggler(r, favIds, favs, haptic, mockMode, scopeIo, records, favRecords, api, toast), send)
                        }
                        // One spinner row covers scanning, a next page and the next favourites
                        // page.
                        if (scanningMore.value || loadingMore.value || favLoadingMore.value) item(content = ComposableSingletonsPromptHistorySheetKt.loadingMoreRow)
                        item {
                            // The favourites footer gets the loaded count, whether more exist and
                            // the server count. The other scopes pass matchCount and total only
                            // when they are not -1.
                            Text(if (fav) PromptHistoryLogic.favFooter(favRecords.size, favHasMore.value, favCount.value)
                                else PromptHistoryLogic.footer(s, promptHistorySheetNeedsFill(scope, query), records.size, shown.size,
                                    matchCount.value.takeIf { it >= 0 }, total.value.takeIf { it >= 0 }, hasMore.value),
                                color = Ter, fontSize = 12.sp, modifier = Modifier.padding(vertical = 10.dp))
                        }
                    }
                }
            }
        }
    }
    // A non-empty xemText opens the full-text dialog. "Chọn" clears it and then picks the text.
    if (xemText.value.isNotEmpty()) {
        AlertDialog(onDismissRequest = { xemText.value = "" },
            confirmButton = { TextButton({ val t = xemText.value; xemText.value = ""; pick(t) }) { Text("Chọn") } },
            dismissButton = { TextButton({ xemText.value = "" }) { Text("Đóng") } },
            text = { Text(xemText.value, Modifier.verticalScroll(rememberScrollState())) })
    }
}

/** One prompt: tap to pick it, long-press to read it whole; ♥ when [fav] is known, and "Gửi" to send it at once. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HistRow(text: String, meta: String, onPick: (String) -> Unit, onLong: (String) -> Unit, fav: Boolean?, onSide: () -> Unit, onSend: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(10.dp)).background(AgsColors.cell), verticalAlignment = Alignment.CenterVertically) {
        // A long press opens the full text, and a plain tap picks it.
        Column(Modifier.weight(1f).combinedClickable(onLongClick = { onLong(text) }) { onPick(text) }.padding(10.dp)) {
            Text(text, color = Color.White, fontSize = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The meta line is tappable only on rows built with fav = null, where onSide opens
            // that SOS entry's drafts.
            if (meta.isNotEmpty()) Text(meta, color = Sec, fontSize = 12.sp, maxLines = 1, modifier = Modifier.clickable(enabled = fav == null, onClick = onSide))
        }
        // Rows with a known favourite state get a heart that runs onSide, which is the favourite
        // toggle there.
        if (fav != null) Text(if (fav) "♥" else "♡", color = if (fav) AgsColors.red else Sec, fontSize = 20.sp,
            modifier = Modifier.clickable(onClick = onSide).semantics { contentDescription = if (fav) "Bỏ yêu thích" else "Yêu thích" }.padding(8.dp))
        // The send pill passes the row text to onSend.
        Row(Modifier.height(34.dp).padding(end = 8.dp).clip(RoundedCornerShape(50)).background(AgsColors.blue).clickable { onSend(text) },
            verticalAlignment = Alignment.CenterVertically) { sendButtonContent(Color.White) }
    }
}

/** Reads the scope shown from the start: the SOS journal and the chat's draft, the favourites, or a first page (then a search's fill). */
internal suspend fun reloadCurrent(
    conversationId: Int, hasProject: Boolean, records: SnapshotStateList<PromptRecord>, projectId: Int?, scope: MutableState<HistScope>,
    ctx: Context, localDraftKey: String, draftText: MutableState<String>, sosTins: SnapshotStateList<SosDB.Tin>, query: MutableState<String>,
    sosHasMore: MutableState<Boolean>, mockMode: Boolean, shotMode: String, agentId: String, favs: PromptFavStore, favIds: SnapshotStateList<Int>,
    favRecords: SnapshotStateList<PromptRecord>, loading: MutableState<Boolean>, favNextBeforeId: MutableState<Long>, favHasMore: MutableState<Boolean>,
    favLoadingMore: MutableState<Boolean>, favCount: MutableState<Int>, api: PromptApi, total: MutableState<Int>, errorText: MutableState<String>,
    target: ConvTarget, nextBeforeId: MutableState<Long>, hasMore: MutableState<Boolean>, matchCount: MutableState<Int>, fetchedAt: MutableState<Long>,
    scanningMore: MutableState<Boolean>, loadingMore: MutableState<Boolean>,
) {
    // Clears the last error first, so a successful reload does not keep showing it.
    errorText.value = ""
    when (scope.value) {
        HistScope.Sos -> {
            // Loads the chat's draft from LocalDrafts under localDraftKey. A missing draft shows
            // nothing.
            draftText.value = LocalDrafts.load(ctx, localDraftKey).orEmpty()
            val page = withContext(Dispatchers.IO) { SosDB.shared(ctx).ds(0, SOS_PAGE, query.value.trim()) }
            // Replaces the SOS list with its first page. sosHasMore follows the same full-page
            // rule as the paging effect.
            sosTins.clear(); sosTins.addAll(page); sosHasMore.value = page.size == SOS_PAGE
            return
        }
        // Favourites load through FavLoadCoroutine, and nothing below runs for them.
        HistScope.Fav -> return FavLoadCoroutine(mockMode, records, shotMode, projectId, conversationId, agentId, favs, favIds, favRecords,
            loading, favNextBeforeId, favHasMore, favLoadingMore, favCount, api, total, errorText).execute()
        else -> {}
    }
    // Chat filters by conversation and Project by project. Any other scope passes both filters as
    // null.
    val convFilter = conversationId.takeIf { scope.value == HistScope.Chat }
    val projFilter = projectId.takeIf { scope.value == HistScope.Project && hasProject }
    // Paging restarts at beforeId 0 for the scope being loaded.
    records.clear(); nextBeforeId.value = 0L; hasMore.value = false
    // Mock and screenshot runs never call the API. They show samples unless the mode is "empty".
    if (mockMode || shotMode.isNotEmpty()) {
        if (shotMode != "empty") records.addAll(samplePrompts(conversationId, projectId, agentId))
        return
    }
    // Project scope without a project stops here with records already cleared.
    if (scope.value == HistScope.Project && !hasProject) return
    // What was read last time shows at once, while the first page is fetched again.
    PromptHistoryCache.load(ctx, cacheKey(target, convFilter, projFilter))?.let { c ->
        records.addAll(c.records); fetchedAt.value = c.fetchedAt; c.total?.let { total.value = it }; c.favCount?.let { favCount.value = it }
    }
    // loading is cleared in promptHistorySheetLoadMore's finally block, whether the fetch succeeds
    // or fails.
    loading.value = true
    // Filtered scopes use the chat page limit, and an unfiltered one uses the All limit.
    val pageSize = if (convFilter != null || projFilter != null) PromptHistoryLogic.PAGE_LIMIT_CHAT else PromptHistoryLogic.PAGE_LIMIT_ALL
    // fresh = true lets this run even while an older page is in flight and replaces the cached
    // rows once the page arrives.
    val err = promptHistorySheetLoadMore(records, favs, favIds, ctx, target, hasMore, loadingMore, nextBeforeId, loading, scanningMore, api,
        favCount, matchCount, total, pageSize, convFilter, projFilter, fresh = true)
    // On an error, the cached rows stay on screen with the message, and no fill starts.
    if (err != null) { errorText.value = err; return }
    // fetchedAt moves only after a successful fetch.
    fetchedAt.value = System.currentTimeMillis()
    // A search that needs filtering on the device keeps scanning pages until MATCH_TARGET prompts
    // match.
    if (promptHistorySheetNeedsFill(scope, query)) promptHistorySheetFillUntilMatched(conversationId, hasProject, projectId, records, scope, query,
        scanningMore, favRecords, hasMore, nextBeforeId, favs, favIds, ctx, target, loadingMore, loading, api, favCount, matchCount, total,
        PromptHistoryLogic.MATCH_TARGET)
}

/**
 * Null filters appear as "null" in the key. For example, target K in the All scope gives
 * "K|cnull|pnull", a cache separate from each chat and project.
 */
private fun cacheKey(target: ConvTarget, conversationId: Int?, projectId: Int?) = "${target.cacheKey}|c$conversationId|p$projectId"

/** A few prompts to show where no host answers (mock chat, screenshot runs). */
private fun samplePrompts(conversationId: Int, projectId: Int?, agentId: String): List<PromptRecord> =
    listOf("Sửa lỗi đăng nhập và chạy lại test", "Tóm tắt thay đổi hôm nay", "Viết README cho thư mục này").mapIndexed { i, p ->
        PromptRecord(3 - i, projectId, conversationId, agentId, p, null, null, i == 0)
    }

/**
 * Fetches the next page (chat, project or all by the filters given) after the last one read, adds the prompts not yet
 * shown, and keeps the ♥ ids, counts and cache up to date. Returns the error, or null.
 */
internal suspend fun promptHistorySheetLoadMore(
    records: SnapshotStateList<PromptRecord>, favs: PromptFavStore, favIds: SnapshotStateList<Int>, ctx: Context, target: ConvTarget,
    hasMoreState: MutableState<Boolean>, loadingMoreState: MutableState<Boolean>, nextBeforeIdState: MutableState<Long>,
    loadingState: MutableState<Boolean>, scanningMoreState: MutableState<Boolean>, api: PromptApi, favCountState: MutableState<Int>,
    matchCountState: MutableState<Int>, totalState: MutableState<Int>, pageSize: Int, conversationId: Int?, projectId: Int?, fresh: Boolean = false,
): String? {
    // A fresh read goes ahead even while a page of the scope left behind is still on its way.
    if (loadingMoreState.value && !fresh) return null
    // Set before the fetch, so concurrent non-fresh calls return at once. The finally block clears
    // it.
    loadingMoreState.value = true
    try {
        val page = withContext(Dispatchers.IO) {
            // The query carries the page size, the current nextBeforeId (0 for a first page) and
            // the filters.
            api.page(PromptHistoryLogic.pageQuery(pageSize, nextBeforeIdState.value, conversationId, projectId))
        }
        // A fresh read clears records only after the fetch succeeds, so cached rows stay visible
        // while waiting and on error.
        if (fresh) records.clear()
        // The page is merged with the current list by id, and only the part of the merged list
        // beyond the current size is appended.
        records.addAll(PagingRule.merge(records, page.prompts) { it.id.toString() }.list.drop(records.size))
        favs.absorb(page.prompts)
        // favIds is rebuilt from the store after it absorbs the page, so hearts follow the flags
        // the page carries.
        favIds.clear(); favIds.addAll(favs.ids())
        nextBeforeIdState.value = page.nextBeforeId
        // Whether more pages exist comes from PromptHistoryLogic.resolveHasMore, given the page's
        // flag and its cursor.
        hasMoreState.value = PromptHistoryLogic.resolveHasMore(page.hasMore, page.nextBeforeId)
        // Each count changes only when the page carries it. Missing values keep the previous ones.
        page.matchCount?.let { matchCountState.value = it }
        page.count?.let { totalState.value = it }
        page.favCount?.let { favCountState.value = it }
        // Caches the whole current list, count, time, cursor and favourites count under the filter
        // key, which reloadCurrent shows first on the next open.
        PromptHistoryCache.save(ctx, cacheKey(target, conversationId, projectId), PromptHistoryCache.Snapshot(records.toList(),
            page.count, System.currentTimeMillis(), page.nextBeforeId, hasMoreState.value, page.favCount))
        return null
    } catch (e: Exception) {
        // Cancellation is rethrown, so leaving a scope still cancels the load. Other failures stop
        // paging and return the message or a default text.
        if (e is kotlinx.coroutines.CancellationException) throw e
        hasMoreState.value = false
        return e.message ?: "Không tải được lịch sử prompt."
    } finally {
        loadingMoreState.value = false
        // loading is cleared here as well, which ends the first-load state that reloadCurrent
        // starts.
        loadingState.value = false
    }
}

/** Scans further pages of the scope until [targetMatches] prompts match the search, the history ends, or the scan cap is hit. */
internal suspend fun promptHistorySheetFillUntilMatched(
    conversationId: Int, hasProject: Boolean, projectId: Int?, records: SnapshotStateList<PromptRecord>, scopeState: MutableState<HistScope>,
    queryState: MutableState<String>, scanningMoreState: MutableState<Boolean>, favRecords: SnapshotStateList<PromptRecord>,
    hasMoreState: MutableState<Boolean>, nextBeforeIdState: MutableState<Long>, favs: PromptFavStore, favIds: SnapshotStateList<Int>,
    ctx: Context, target: ConvTarget, loadingMoreState: MutableState<Boolean>, loadingState: MutableState<Boolean>, api: PromptApi,
    favCountState: MutableState<Int>, matchCountState: MutableState<Int>, totalState: MutableState<Int>, targetMatches: Int,
) {
    val convFilter = conversationId.takeIf { scopeState.value == HistScope.Chat }
    val projFilter = projectId.takeIf { scopeState.value == HistScope.Project && hasProject }
    // While set, the list-end effect asks for no pages, so the scan is the only reader.
    scanningMoreState.value = true
    try {
        // The scan stops when no more pages exist, when MAX_SCAN_RECORDS rows are held, or when
        // enough prompts match.
        while (hasMoreState.value && records.size < PromptHistoryLogic.MAX_SCAN_RECORDS &&
            promptHistorySheetMatchedList(favRecords, records, conversationId, projectId, scopeState, queryState).size < targetMatches) {
            // Waits in 50 ms steps while another page is loading, rather than starting a second
            // fetch.
            if (loadingMoreState.value) { delay(50); continue }
            val had = records.size
            // Scan pages use PAGE_LIMIT_SCAN and the scope's filters. A returned error ends the
            // scan.
            promptHistorySheetLoadMore(records, favs, favIds, ctx, target, hasMoreState, loadingMoreState, nextBeforeIdState, loadingState,
                scanningMoreState, api, favCountState, matchCountState, totalState, PromptHistoryLogic.PAGE_LIMIT_SCAN, convFilter, projFilter)
                ?.let { break }
            // A page that brings nothing new ends the scan.
            if (records.size == had) break
        }
    } finally {
        // Cleared even on cancellation, so the list-end effect is not left blocked.
        scanningMoreState.value = false
    }
}

/** The prompts the scope shows, filtered by the search. */
internal fun promptHistorySheetMatchedList(
    favRecords: List<PromptRecord>, records: List<PromptRecord>, conversationId: Int, projectId: Int?,
    scopeState: MutableState<HistScope>, queryState: MutableState<String>,
): List<PromptRecord> = PromptHistoryLogic.matched(scopeState.value, if (scopeState.value == HistScope.Fav) favRecords else records,
    conversationId, projectId, queryState.value)

/**
 * Delegates to PromptHistoryLogic.needsClientFill. A true result sends the search through the
 * scanning fill and changes the footer.
 */
internal fun promptHistorySheetNeedsFill(scopeState: MutableState<HistScope>, queryState: MutableState<String>): Boolean =
    PromptHistoryLogic.needsClientFill(scopeState.value, queryState.value)

/** The favourites, newest first: the first page, or with [more] the page after the last one read. */
internal suspend fun loadFav(
    mockMode: Boolean, records: SnapshotStateList<PromptRecord>, shotMode: String, projectId: Int?, conversationId: Int, agentId: String,
    favs: PromptFavStore, favIds: SnapshotStateList<Int>, favRecords: SnapshotStateList<PromptRecord>, loading: MutableState<Boolean>,
    favNextBeforeId: MutableState<Long>, favHasMore: MutableState<Boolean>, favLoadingMore: MutableState<Boolean>, favCount: MutableState<Int>,
    api: PromptApi, total: MutableState<Int>, errorText: MutableState<String>, more: Boolean,
) {
    // Mock and screenshot runs build favourites from the loaded records, or from samples when none
    // are loaded, keeping those in favIds or marked isFav.
    if (mockMode || shotMode.isNotEmpty()) {
        favRecords.clear()
        if (shotMode != "empty") favRecords.addAll((records.ifEmpty { samplePrompts(conversationId, projectId, agentId) }).filter { it.id in favIds || it.isFav })
        return
    }
    // A next-page request is ignored while one is running or when no more exist.
    if (more && (favLoadingMore.value || !favHasMore.value)) return
    // A first page sets loading and a next page sets favLoadingMore. The finally block clears
    // both.
    if (more) favLoadingMore.value = true else loading.value = true
    try {
        // A next page continues from favNextBeforeId, and a first page starts at 0.
        val page = withContext(Dispatchers.IO) { api.page(PromptHistoryLogic.favQuery(if (more) favNextBeforeId.value else 0L)) }
        // Clears only after the fetch succeeds, so the old favourites stay visible while waiting
        // and on error.
        if (!more) favRecords.clear()
        favRecords.addAll(PagingRule.merge(favRecords, page.prompts) { it.id.toString() }.list.drop(favRecords.size))
        favs.absorb(page.prompts)
        favIds.clear(); favIds.addAll(favs.ids())
        favNextBeforeId.value = page.nextBeforeId
        favHasMore.value = PromptHistoryLogic.resolveHasMore(page.hasMore, page.nextBeforeId)
        // The count falls back from favCount to matchCount to the rows held. For example, with
        // neither reported and 12 rows loaded, the count is 12.
        favCount.value = page.favCount ?: page.matchCount ?: favRecords.size
        page.count?.let { total.value = it }
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        // Favourite errors show in the same error line as history errors.
        errorText.value = e.message ?: "Không tải được mục yêu thích."
    } finally {
        loading.value = false
        favLoadingMore.value = false
    }
}

/** ♥ on or off for prompt [id]: shown at once, kept on the server (mock chats only here), put back if the server refuses. */
internal fun promptHistorySheetToggleFav(
    favIds: SnapshotStateList<Int>, favs: PromptFavStore, haptic: HapticFeedback, mockMode: Boolean, scopeIo: CoroutineScope,
    records: SnapshotStateList<PromptRecord>, favRecords: SnapshotStateList<PromptRecord>, api: PromptApi, toast: MutableState<String?>, id: Int,
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // want is the new state: on when the id is not yet favourited.
    val want = id !in favIds
    // apply keeps the store, favIds, each record's isFav and favRecords in step. Turning a
    // favourite on puts the record at the top of favRecords when records holds it.
    val apply = { on: Boolean ->
        favs.set(id, on)
        if (on) { if (id !in favIds) favIds.add(id) } else favIds.remove(id)
        records.replaceAll { if (it.id == id) it.copy(isFav = on) else it }
        if (!on) favRecords.removeAll { it.id == id }
        else if (favRecords.none { it.id == id }) records.firstOrNull { it.id == id }?.let { favRecords.add(0, it) }
    }
    apply(want)
    // Mock chats keep only the local change.
    if (mockMode) return
    scopeIo.launch {
        // The server call runs off the main thread. A failure shows its message as a toast.
        val res = runCatching { withContext(Dispatchers.IO) { api.setFav(id, want) } }
        res.exceptionOrNull()?.let { toast.value = it.message }
        // kept is the server's answer, or the opposite of want on failure. For example, turning a
        // favourite on fails, so kept is false and apply(false) undoes the change.
        val kept = res.getOrNull() ?: if (res.isFailure) !want else want
        if (kept != want) apply(kept)
    }
}

/**
 * Opening an SOS entry switches the SOS list to that entry's drafts.
 */
internal fun promptHistorySheetSetSosHist(sosHist: MutableState<SosDB.Tin?>, tin: SosDB.Tin) { sosHist.value = tin }

/**
 * Any non-empty text opens the full-text dialog.
 */
internal fun promptHistorySheetSetXemText(xemText: MutableState<String>, text: String) { xemText.value = text }
