/*
 * Shows one machine's projects with their conversations and code-task cards, or, when isRecentTab
 * is set, the recently opened chats across machines. HomeListScreen owns the per-target state:
 * project list, per-project conversation lists and errors, expansion flags, running ids and dialog
 * targets. reloadKnown fetches projects and running ids, then refreshes conversations only for
 * projects already present in the convs map. Each loadConvs then starts loadAgscode, whose writes
 * are gated by agsSeq. The running set comes from the PtyPool event stream once it reports synced,
 * and otherwise from the REST result in restRunning. Dialogs appear while their MutableState
 * (createReq, renameTarget, deleteTarget, searchIn, agsSheet) is non-null, and closing one writes
 * null back.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selvalio.ags.chat.PtyPool
import com.selvalio.ags.data.AGSIcons
import com.selvalio.ags.data.ConvSortMode
import com.selvalio.ags.data.ConvSortModeStore
import com.selvalio.ags.data.PinLogic
import com.selvalio.ags.data.TreeProjectHub
import com.selvalio.ags.ui.gear.GearCenter
import com.selvalio.ags.ui.gear.GearItem
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.selvalio.ags.debug.DebugHub
import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.ui.chat.AgentConvIndex
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.data.ChatSearchRecent
import com.selvalio.ags.ui.theme.AgsColors
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.unit.Dp
import com.selvalio.ags.auth.AGSSession

// Đọc/ghi giá trị của các state Compose dùng trên màn danh sách.
private fun readRecent(recent: State<List<RecentChat>>): List<RecentChat> = recent.value
private fun readPinned(pinned: State<Set<String>>): Set<String> = pinned.value
private fun readAutoOpened(autoOpened: MutableState<Boolean>): Boolean = autoOpened.value
private fun writeAutoOpened(autoOpened: MutableState<Boolean>, value: Boolean) { autoOpened.value = value }
private fun readProjects(projects: MutableState<List<AGSProject>>): List<AGSProject> = projects.value
private fun writeProjects(projects: MutableState<List<AGSProject>>, value: List<AGSProject>) { projects.value = value }
private fun readLoadedOnce(loadedOnce: MutableState<Boolean>): Boolean = loadedOnce.value
private fun writeLoadedOnce(loadedOnce: MutableState<Boolean>, value: Boolean) { loadedOnce.value = value }
private fun readRefreshing(refreshing: MutableState<Boolean>): Boolean = refreshing.value
private fun writeRefreshing(refreshing: MutableState<Boolean>, value: Boolean) { refreshing.value = value }
private fun readErr(err: MutableState<String>): String = err.value
private fun writeErr(err: MutableState<String>, value: String) { err.value = value }
private fun readRestRunning(restRunning: MutableState<Set<Int>>): Set<Int> = restRunning.value
private fun writeRestRunning(restRunning: MutableState<Set<Int>>, value: Set<Int>) { restRunning.value = value }
/**
 * HomeListScreen uses this flag to choose its running-id source: the event stream's set when true,
 * the REST set in restRunning when false.
 */
private fun readPtySynced(ptySynced: State<Boolean>): Boolean = ptySynced.value
private fun readPtyRun(ptyRun: State<Set<String>>): Set<String> = ptyRun.value
private fun readPtyIdle(ptyIdle: State<Set<String>>): Set<String> = ptyIdle.value
private fun readPanelShownNow(panelShownNow: State<Boolean>): Boolean = panelShownNow.value
private fun readAgsSheet(agsSheet: MutableState<AgsCodeTask?>): AgsCodeTask? = agsSheet.value
private fun writeAgsSheet(agsSheet: MutableState<AgsCodeTask?>, value: AgsCodeTask?) { agsSheet.value = value }
private fun readCreateReq(createReq: MutableState<CreateRequest?>): CreateRequest? = createReq.value
private fun writeCreateReq(createReq: MutableState<CreateRequest?>, value: CreateRequest?) { createReq.value = value }
private fun readRenameTarget(renameTarget: MutableState<Pair<AGSProject, AGSConversation>?>): Pair<AGSProject, AGSConversation>? = renameTarget.value
private fun writeRenameTarget(renameTarget: MutableState<Pair<AGSProject, AGSConversation>?>, value: Pair<AGSProject, AGSConversation>?) { renameTarget.value = value }
private fun readDeleteTarget(deleteTarget: MutableState<Pair<AGSProject, AGSConversation>?>): Pair<AGSProject, AGSConversation>? = deleteTarget.value
private fun writeDeleteTarget(deleteTarget: MutableState<Pair<AGSProject, AGSConversation>?>, value: Pair<AGSProject, AGSConversation>?) { deleteTarget.value = value }
private fun readRenameText(renameText: MutableState<String>): String = renameText.value
private fun writeRenameText(renameText: MutableState<String>, value: String) { renameText.value = value }
private fun readRecentMax(recentMax: MutableState<Int>): Int = recentMax.value
private fun writeRecentMax(recentMax: MutableState<Int>, value: Int) { recentMax.value = value }
private fun readRecentGroup(recentGroup: MutableState<Boolean>): Boolean = recentGroup.value
private fun writeRecentGroup(recentGroup: MutableState<Boolean>, value: Boolean) { recentGroup.value = value }
private fun readRecentSortTick(recentSortTick: MutableState<Int>): Int = recentSortTick.value
private fun writeRecentSortTick(recentSortTick: MutableState<Int>, value: Int) { recentSortTick.value = value }

// Tập chỉ đọc luôn phản ánh giá trị hiện tại của state.
private fun liveSet(s: State<Set<Int>>): Set<Int> = object : AbstractSet<Int>() {
    // size and iterator read s.value on every call, so a holder that captured this set once, such
    // as the resume observer, still sees later values. contains comes from AbstractSet and walks
    // this iterator, so it also reads the current value.
    override val size: Int get() = s.value.size
    override fun iterator(): Iterator<Int> = s.value.iterator()
}

/** Lần mở gần nhất của hội thoại hoặc lần làm việc gần nhất (PtyEvents), lấy mốc lớn hơn — khoá riêng theo host. */
private fun lastOfConv(
    client: HostClient,
    recent: State<List<RecentChat>>,
    c: AGSConversation,
): Long {
    // Takes the newest openedAt among recent entries for this conversation on this host only. A
    // conversation that was never opened on this host contributes 0.
    val opened = readRecent(recent)
        .filter { it.convId == c.id && it.targetKey == client.cacheKey }
        .maxOfOrNull { it.openedAt } ?: 0L
    // The work map key is "<cacheKey>#<convId>". For example, opened 1000 and lastWork 1500 give
    // 1500, and a missing entry on both sides gives 0.
    return maxOf(PtyEvents.lastWork["${client.cacheKey}#${c.id}"] ?: 0L, opened)
}

/**
 * Sắp hội thoại: phiên ĐANG CHẠY lên TRÊN, giữa các phiên đang chạy thì theo
 * lần hoạt động gần nhất giảm dần; phần còn lại (và khi bằng nhau) → id giảm.
 */
internal fun sortConvs(
    client: HostClient,
    recent: State<List<RecentChat>>,
    list: List<AGSConversation>,
    run: Set<Int>?,
): List<AGSConversation> {
    // The arguments are swapped (b before a), and false sorts below true, so running conversations
    // come first. For example, with run = {5}, ids [3, 5, 7] sort to [5, 7, 3]: 5 is running, and
    // the rest fall through to id descending. A null run makes every flag false, so only the id
    // order applies.
    val cmp = Comparator<AGSConversation> { a, b ->
        compareValues(run?.contains(b.id) == true, run?.contains(a.id) == true)
    }.thenByDescending { b -> if (run != null && run.contains(b.id)) lastOfConv(client, recent, b) else 0L }
        .thenByDescending { it.id }
    // sortedWith returns a new list and leaves the input untouched.
    return list.sortedWith(cmp)
}

/**
 * ĐÃ lưu thứ tự cho project đó → áp thứ tự đã lưu;
 * chưa → sort theo hoạt động ([sortConvs]) và LƯU ngay làm thứ tự ban đầu.
 */
private fun orderConvs(
    client: HostClient,
    ctx: Context,
    running: Set<Int>,
    recent: State<List<RecentChat>>,
    pid: Int,
    list: List<AGSConversation>,
): List<AGSConversation> {
    // The saved order is keyed per host and per project, so the same project id on two machines
    // keeps separate orders.
    val k = "${HomeKeyConvOrder}.${client.cacheKey}.$pid"
    val saved = OrderStore.load(ctx, k)
    // An empty saved list counts as "never saved". The first load therefore persists the activity
    // order and later loads reuse it unchanged.
    return if (saved.isEmpty()) {
        val sorted = sortConvs(client, recent, list, running)
        OrderStore.save(ctx, k, sorted.map { it.id.toString() })
        sorted
    } else {
        // Conversations missing from the saved order, such as ones created since, are placed
        // before the saved ones, highest id first.
        applyOrder(list, saved, { it.id.toString() }, Comparator { a, b -> compareValues(b.id, a.id) })
    }
}

/**
 * Sort lại TẤT CẢ cuộc của [pid] đang có trong [convs], ghi đè thứ tự đã lưu
 * và cập nhật danh sách.
 */
internal fun resortConvs(
    client: HostClient,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    running: Set<Int>,
    ctx: Context,
    recent: State<List<RecentChat>>,
    pid: Int,
) {
    // This must build the same key as orderConvs so that the overwrite replaces the order that
    // orderConvs reads back.
    val k = "${HomeKeyConvOrder}.${client.cacheKey}.$pid"
    // A project whose conversations were never loaded has nothing to sort, so it keeps no saved
    // order from this call.
    val cur = convs[pid] ?: return
    val sorted = sortConvs(client, recent, cur, running)
    OrderStore.save(ctx, k, sorted.map { it.id.toString() })
    // Writing the snapshot map entry recomposes the project block with the new order.
    convs[pid] = sorted
}

private fun loadAgscode(
    mockMode: Boolean,
    scope: CoroutineScope,
    agsSeq: AgsCodeLogic.BoDem,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
    client: HostClient,
    pid: Int,
) {
    // Mock mode never fetches code-task state, so agscode stays empty for mock projects.
    if (mockMode) return
    scope.launch {
        // The token from bat is taken before the IO call. Only the latest bat for this pid passes
        // conMoi afterwards, so a slow older response cannot overwrite a newer one.
        val tok = agsSeq.bat(pid.toString())
        val st = withContext(Dispatchers.IO) { client.agscodeState(pid) }
        // Chỉ ghi khi lượt tải này vẫn là lượt mới nhất của project.
        if (agsSeq.conMoi(pid.toString(), tok) && agscode[pid] != st) {
            agscode[pid] = st
        }
    }
}

/**
 * loadConvs writes this same prefix as a literal string, so both spellings must stay equal or
 * saved orders land under a different key.
 */
private const val HomeKeyConvOrder = "ags.home.convOrder"


/**
 * Calls setBungTreeTask with the bung flag off the main thread. If that call throws, it reloads
 * the project's state, looks the task up again by id, and retries with setBungTreeOkTask only when
 * AgsCodeLogic.canApLai accepts the fresh copy. runCatching swallows a failed retry. A final
 * refresh always runs, so the card shows whatever the host now holds.
 */
fun setBung(
    scope: CoroutineScope,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
    client: HostClient,
    agsSeq: AgsCodeLogic.BoDem,
    t: AgsCodeTask,
    bung: Boolean,
    pid: Int,
) {
    scope.launch {
        if (runCatching { withContext(Dispatchers.IO) { setBungTreeTask(client, t, bung) } }.isFailure) {
            // Lỗi → tải lại trạng thái, rồi áp lại trên bản task mới nếu còn áp được
            refreshAgscode(agsSeq, pid, agscode, client)
            // The retry uses the task from the freshly loaded state rather than t. A task that
            // vanished from the state yields null and skips the retry.
            val moi = agscode[pid]?.tasks?.firstOrNull { it.id == t.id }
            if (moi != null && AgsCodeLogic.canApLai(moi, bung))
                runCatching { withContext(Dispatchers.IO) { setBungTreeOkTask(client, moi, bung) } }
        }
        // This refresh runs after both the success path and the failure path.
        refreshAgscode(agsSeq, pid, agscode, client)
    }
}

/**
 * Unlike loadAgscode, this suspends until the write is done and writes even when the state is
 * equal. That is why setBung can read agscode[pid] right after calling it.
 */
private suspend fun refreshAgscode(
    agsSeq: AgsCodeLogic.BoDem,
    pid: Int,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
    client: HostClient,
) {
    val n = agsSeq.bat(pid.toString())
    val st = withContext(Dispatchers.IO) { client.agscodeState(pid) }
    // Chỉ ghi khi chưa có lần tải nào mới hơn
    if (agsSeq.conMoi(pid.toString(), n)) agscode[pid] = st
}

/** Tải hội thoại của dự án. Lỗi mà chưa có danh sách → "Không tải được".
 *  Xong (thành công hay lỗi) thì tải agscode của dự án. */
fun loadConvs(
    scope: CoroutineScope,
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    running: Set<Int>,
    convErr: SnapshotStateMap<Int, String>,
    client: HostClient,
    panelShownNow: State<Boolean>,
    recent: State<List<RecentChat>>,
    ctx: Context,
    agsSeq: AgsCodeLogic.BoDem,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
    p: AGSProject,
) {
    scope.launch {
        try {
            if (DebugHub.ntShot == "03") delay(12000)   // chế độ debug "03": trễ 12s
            // Mock mode reads a fixed in-memory list, and the host client is never called.
            val list = if (mockMode) mockConvs(p.id) else withContext(Dispatchers.IO) { client.conversations(p.id) }
            // Panel đang mở: sắp lại rồi lưu thứ tự
            val dung = if (panelShownNow.value) sortConvs(client, recent, list, running).also {
                OrderStore.save(ctx, "ags.home.convOrder." + client.cacheKey + "." + p.id, it.map { c -> c.id.toString() })
            } else orderConvs(client, ctx, running, recent, p.id, list)
            // Success replaces the list and clears any earlier error for the project, so a retry
            // after "Không tải được" clears the message.
            convs[p.id] = dung
            convErr.remove(p.id)
        } catch (e: Exception) {
            // Lỗi: giữ danh sách đã có; chưa có thì báo lỗi
            if (convs[p.id] == null) {
                convErr[p.id] = "Không tải được"
            }
        }
        // This runs after both a successful load and a caught failure. It starts its own
        // coroutine, so loadConvs does not wait for it.
        loadAgscode(mockMode, scope, agsSeq, agscode, client, p.id)
    }
}


// Cập nhật tập agentId đang có rest run; lỗi bị bỏ qua, giữ nguyên giá trị cũ.
internal fun refreshRunning(
    scope: CoroutineScope,
    mockMode: Boolean,
    client: HostClient,
    restRunning: MutableState<Set<Int>>,
) {
    // runCatching wraps both the fetch and the assignment, so any failure leaves restRunning at
    // its previous value without a message.
    scope.launch {
        runCatching {
            val set = if (mockMode) {
                // The fixed id matches mock conversation 9002, so exactly one mock row shows as
                // running.
                setOf(9002)
            } else {
                // The result of the IO-dispatched block replaces the whole set rather than being
                // merged into it.
                withContext(Dispatchers.IO, RunningIdsLambda(client))
            }
            restRunning.value = set
        }
    }
}

private fun reloadKnown(
    scope: CoroutineScope,
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    refreshing: MutableState<Boolean>,
    err: MutableState<String?>,
    projects: MutableState<List<AGSProject>>,
    restRunning: MutableState<Set<Int>>,
    client: HostClient,
    running: Set<Int>,
    convErr: SnapshotStateMap<Int, String>,
    panelShownNow: State<Boolean>,
    recent: State<List<RecentChat>>,
    ctx: Context,
    agsSeq: AgsCodeLogic.BoDem,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
    loadedOnce: MutableState<Boolean>,
    pull: Boolean = false,                  // true khi người dùng kéo-để-làm-mới (để hiện vòng xoay)
) {
    // Everything runs on the caller's scope, here the composition-level scope, so a restarted
    // LaunchedEffect does not cancel a reload already in flight.
    scope.launch {
        // Only a pull or the refresh cell shows the spinner. The finally block clears the flag on
        // every path, including loads that never set it.
        if (pull) refreshing.value = true
        // The error is cleared up front so the error item disappears while the reload is running.
        err.value = null
        // finally sets loadedOnce even when the load fails. The first-load effect and the resume
        // reload therefore also fire after a failed first attempt.
        try {
            // Projects come first and running ids second. If the project fetch throws, neither the
            // running set nor any conversation list is refreshed in this pass.
            if (mockMode) {
                projects.value = mockProjects()
                // Giả lập: agent 9002 có 1 run đang chạy.
                restRunning.value = setOf(9002)
            } else {
                // The conversation refresh that follows iterates a copy of the convs keys, which
                // are the projects opened before, and skips ids missing from the new project list.
                // Projects never expanded cost no API call.
                projects.value = withContext(Dispatchers.IO) { loadProjects(client) }
                // Lấy danh sách rest runs đang chạy, suy ra agentId đang chạy.
                restRunning.value = withContext(Dispatchers.IO) { loadRunningIds(client) }
            }
            // Chỉ tải lại conversations cho các đề tài ĐÃ được mở trước đó (giữ trạng thái mở); đề tài chưa mở giữ nguyên ⇒ không gọi API.
            convs.keys.toList().forEach { id ->
                projects.value.firstOrNull { it.id == id }?.let { p ->
                    loadConvs(scope, mockMode, convs, running, convErr, client, panelShownNow, recent, ctx, agsSeq, agscode, p)
                }
            }
        } catch (e: Exception) {
            // Chỉ báo lỗi nếu CHƯA có danh sách; đang có sẵn → giữ nguyên, không phá UX.
            if (projects.value.isEmpty()) err.value = "Không tải được"
        } finally { loadedOnce.value = true; refreshing.value = false }
    }
}

// Tải lại khi màn hình quay lại (ON_RESUME), nhưng chỉ sau khi đã tải xong lần đầu.
private fun DisposableEffectScope.reloadOnResumeEffect(
    lifecycle: Lifecycle,
    loadedOnce: MutableState<Boolean>,
    scope: CoroutineScope,
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    refreshing: MutableState<Boolean>,
    err: MutableState<String?>,
    projects: MutableState<List<AGSProject>>,
    restRunning: MutableState<Set<Int>>,
    client: HostClient,
    running: Set<Int>,
    convErr: SnapshotStateMap<Int, String>,
    panelShownNow: State<Boolean>,
    recent: State<List<RecentChat>>,
    ctx: Context,
    agsSeq: AgsCodeLogic.BoDem,
    agscode: SnapshotStateMap<Int, AgsCodeState>,
): DisposableEffectResult {
    // The observer passes the same running set to every reload. Because the caller hands in
    // liveSet, that set still follows the current value.
    val obs = LifecycleEventObserver { _, ev ->
        if (ev == Lifecycle.Event.ON_RESUME && loadedOnce.value) {
            reloadKnown(
                scope, mockMode, convs, refreshing, err, projects, restRunning, client, running, convErr,
                panelShownNow, recent, ctx, agsSeq, agscode, loadedOnce,
            )
        }
    }
    // The DisposableEffect is keyed on lifecycle and target, so a change of either removes this
    // observer through onDispose and registers a fresh one.
    lifecycle.addObserver(obs)
    return onDispose { lifecycle.removeObserver(obs) }
}


/** Toggle the per-conversation agent RUN (running ⇄ stopped). */
internal fun toggleRun(
    busy: SnapshotStateMap<Int, Boolean>,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    mockMode: Boolean,
    ctx: Context,
    client: HostClient,
    restRunning: MutableState<Set<Int>>,
    p: AGSProject,
    c: AGSConversation,
    wasRunning: Boolean
) {
    // The busy flag drops repeated taps while a start or stop for this conversation is in flight.
    if (busy[c.id] == true) return
    // Stopping gives the stronger LongPress feedback and starting gives TextHandleMove, so the two
    // actions feel different.
    haptic.performHapticFeedback(if (wasRunning) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove)
    busy[c.id] = true
    scope.launch {
        try {
            if (!mockMode) {
                withContext(Dispatchers.IO) {
                    // In mock mode no request is sent, but the local state still flips below.
                    if (wasRunning) client.stopConv(c.id) else client.startConv(c.id)
                }
            }
            // The start/stop succeeded: reflect the new run state locally
            // right away and mark the conversation index stale.
            AgentConvIndex.markStale()
            // The read and the write happen in one step on the coroutine. For example, with {4, 9}
            // and wasRunning true for id 9, the result is {4}.
            val current = restRunning.value
            restRunning.value = if (wasRunning) current - c.id else current + c.id
            // Follow-up refreshes of the running set, run as child coroutines
            // off the critical path.
            if (!mockMode) {
                // These are children of the launched coroutine. The try body does not wait for
                // them, so the finally below runs before they finish.
                launch { RefreshRunningAfterShortDelay(scope, mockMode, client, restRunning)() }
                launch { RefreshRunningAfterLongDelay(scope, mockMode, client, restRunning)() }
            }
        } catch (e: Exception) {
            // Only a failure of the start/stop itself lands here; the state is
            // flipped only after it succeeds.
            toast(ctx, (if (wasRunning) "Không dừng được: " else "Không bật được: ") + (e.message ?: ""))
        } finally {
            // busy is cleared on success and on failure, so the button becomes usable again either
            // way.
            busy.remove(c.id)
        }
    }
}

internal fun openConv(
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    recentStore: RecentChatsStore, client: HostClient,
    p: AGSProject, c: AGSConversation, target: ConvTarget
) {
    // Remember this chat in the recents, snapshotting the target's display
    // meta and the host we're on, then open its chat.
    val (sn, mid, dev) = RecentChat.meta(target)
    // The recent entry is written before navigation, so the Recent tab already lists this chat
    // while its screen opens.
    recentStore.remember(RecentChat(c.id, p.id, p.name, c.displayTitle, c.agentID,
        client.cacheKey, target = target, serverName = sn, machineID = mid, device = dev))
    onOpenChat(p, c, target)
}

/**
 * The in-memory state changes first, then the value goes to SharedPreferences with apply, which
 * writes in the background. RecentTabHost reads the same key with a default of 20.
 */
private fun saveRecentInitial(prefs: SharedPreferences,
    recentMax: MutableState<Int>, v: Int) { recentMax.value = v; prefs.edit().putInt("ags.home.recentInitial", v).apply() }

/**
 * Like saveRecentInitial, this updates the state and then persists the flag. RecentTabHost reads
 * it back with a default of false.
 */
private fun saveRecentGroupByProject(prefs: SharedPreferences,
    recentGroup: MutableState<Boolean>, v: Boolean) { recentGroup.value = v; prefs.edit().putBoolean("ags.home.recentGroupByProject", v).apply() }

private fun openRecentChat(
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    recentStore: RecentChatsStore, projects: MutableState<List<AGSProject>>,
    target: ConvTarget, r: RecentChat
) {
    // A recent entry without a project id is treated as project 0.
    val pid = r.projectId ?: 0
    // Reuse the loaded project; synthesize a minimal one when the chat's
    // project isn't in the current roster.
    val p = projects.value.firstOrNull { it.id == pid } ?: AGSProject(id = pid, name = r.projectName ?: "")
    // Only the fields kept in the recent entry are set, and a missing agent id becomes "".
    val c = AGSConversation(id = r.convId, projectID = pid, agentID = r.agentId ?: "", title = r.title)
    // Remembering the entry again refreshes its place among the recents.
    recentStore.remember(r)  // re-remember it in the recents
    // The target stored with the entry wins, so a chat from another machine opens on that machine.
    // The current target is used only when the entry has none.
    onOpenChat(p, c, r.target ?: target)
}

private fun addProject(
    expanded: SnapshotStateMap<Int, Boolean>,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    ctx: Context,
    tap: () -> Unit,
    projects: MutableState<List<AGSProject>>,
    p: AGSProject
) {
    // The new project is prepended and expanded. Its empty list also makes reloadKnown include it,
    // because that function refreshes only projects present in convs.
    projects.value = listOf(p) + projects.value; expanded[p.id] = true; convs[p.id] = emptyList()
    tap(); toast(ctx, "Đã tạo dự án " + p.name)
}

private fun createConversation(
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    recentStore: RecentChatsStore, client: HostClient,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    tap: () -> Unit,
    ctx: Context,
    restRunning: MutableState<Set<Int>>,
    p: AGSProject,
    target: ConvTarget,
    c: AGSConversation
) {
    // Surface the new conversation (prepend to its group).
    convs[p.id] = listOf(c) + (convs[p.id].orEmpty())
    // Mark the new conversation as running, unless its agent failed to start.
    if (c.startError?.takeIf { it.isNotBlank() } == null) restRunning.value = restRunning.value + c.id
    // Also remember it in the recents.
    val (sn, mid, dev) = RecentChat.meta(target)
    // This stores the same recent snapshot as openConv, including the target's meta, so the new
    // chat appears in the Recent tab right away.
    recentStore.remember(RecentChat(c.id, p.id, p.name, c.displayTitle, c.agentID,
        client.cacheKey, target = target, serverName = sn, machineID = mid, device = dev))
    // This haptic fires before any start-error toast and before navigation.
    tap()
    // A partial create (conversation created, agent failed to start) returns
    // the conversation with a startError; tell the user.
    val sendErr = c.startError?.takeIf { it.isNotBlank() }
    // A blank startError counts as no error, matching the check that decided whether to mark the
    // conversation as running.
    if (sendErr != null) toast(ctx, "Đã tạo nhưng chưa bật được phiên: $sendErr")
    // The chat opens even when its agent failed to start. The toast above is the only sign of that
    // failure.
    onOpenChat(p, c, target)
}

// ────────────────── Chat options — rename & delete a conversation ──────────────────

/** Confirm deleting a conversation: close the dialog, then delete it in the background. */
private fun confirmDelete(
    scope: CoroutineScope, deleteTarget: MutableState<Pair<AGSProject, AGSConversation>?>,
    mockMode: Boolean, convs: SnapshotStateMap<Int, List<AGSConversation>>,
    p: AGSProject, recentStore: RecentChatsStore, c: AGSConversation, client: HostClient,
    ctx: Context, currentConvId: Int?, onCurrentDeleted: () -> Unit
) {
    // The dialog closes before any work starts, so it does not wait for the network.
    deleteTarget.value = null
    scope.launch {
        // The row and the recent entry are removed locally before the host call. A failed delete
        // shows a toast, and the local removals made here stay as they are.
        convs[p.id] = convs[p.id].orEmpty().filterNot { it.id == c.id }
        recentStore.remove(c.id, client.cacheKey)
        // When the conversation being deleted is the one currently open, the caller is told so it
        // can leave that chat.
        if (currentConvId == c.id) onCurrentDeleted()
        if (!mockMode) {
            try {
                // Mock mode skips the host call, so the delete stays local.
                withContext(Dispatchers.IO) { client.deleteConv(c.id) }
            } catch (e: Exception) {
                toast(ctx, "Không xóa được: " + (e.message ?: ""))
            }
        }
    }
}

/** Confirm button of the rename dialog; enabled only for a non-blank, changed title. */
@Composable
private fun RenameConfirmButton(
    c: AGSConversation, scope: CoroutineScope, mockMode: Boolean, client: HostClient,
    p: AGSProject, tap: () -> Unit, ctx: Context, renameText: MutableState<String>,
    convs: SnapshotStateMap<Int, List<AGSConversation>>, renameTarget: MutableState<Pair<AGSProject, AGSConversation>?>
) {
    // Whitespace is trimmed before comparing, so " Plan " against the title "Plan" counts as
    // unchanged and the button stays disabled. A null title compares as "", so any non-blank text
    // enables saving.
    val t = renameText.value.trim()
    val enabled = t.isNotEmpty() && t != (c.title ?: "")
    // The handler is rebuilt when the trimmed text or the conversation changes, so Save always
    // sends the current text.
    val onClick: () -> Unit = remember(scope, mockMode, client, c, t, p, tap, ctx) {
        { saveRename(scope, mockMode, convs, p, tap, client, c, t, ctx, renameTarget) }
    }
    TextButton(onClick = onClick, enabled = enabled) { Text("Lưu") }
}

private fun saveRename(
    scope: CoroutineScope, mockMode: Boolean, convs: SnapshotStateMap<Int, List<AGSConversation>>,
    p: AGSProject, tap: () -> Unit, client: HostClient, c: AGSConversation, t: String,
    ctx: Context, renameTarget: MutableState<Pair<AGSProject, AGSConversation>?>
) {
    // The host rename runs first. The list update, the dialog close and the haptic follow only
    // when it succeeds.
    scope.launch {
        try {
            if (!mockMode) withContext(Dispatchers.IO) { client.renameConv(c.id, t) }
            // Only the matching conversation is copied with the new title. The others keep their
            // instances, and the order stays the same.
            convs[p.id] = convs[p.id].orEmpty().map { if (it.id == c.id) it.copy(title = t) else it }
            renameTarget.value = null
            tap()
        } catch (e: Exception) {
            // On failure the dialog stays open with the typed text, so the user can try again.
            toast(ctx, "Không đổi tên được: " + (e.message ?: ""))
        }
    }
}

/**
 * Keeps the saved order for known ids and puts unknown items in front, sorted by newer. For
 * example, saved ["7", "3"] with ids 3, 5, 7, 9 and newer meaning id descending gives [9, 5, 7,
 * 3].
 */
private fun <T> applyOrder(items: List<T>, saved: List<String>,
    id: (T) -> String, newer: Comparator<T>): List<T> {
    // When a key appears twice in saved, associate keeps its last index.
    val rank = saved.withIndex().associate { (i, key) -> key to i }
    // partition keeps the input order inside each half before the two sorts.
    val (ranked, unranked) = items.partition { id(it) in rank }
    return unranked.sortedWith(newer) +
        ranked.sortedWith(compareBy { rank[id(it)] ?: Int.MAX_VALUE })
}


/// A representative agent ID for a group: a fixed sample for the bemam
/// family, the ID taken from the group key, or the first shown member.
private fun sampleOf(shown: List<AGSConversation>, g: String): String? = when {
    // The "family:bemam" group always uses the fixed sample id.
    g == "family:bemam" -> "bemam-mini"
    // "agent-xyz" yields "xyz" and "default" yields "default": removePrefix leaves "default"
    // unchanged, so it passes only through the g == "default" test.
    g.startsWith("agent-") || g == "default" -> g.removePrefix("agent-").takeIf { it != g || g == "default" }
    else -> shown.firstOrNull { AgentLogos.groupKey(it.agentID) == g }?.agentID
}

/// Tear down all search state and drop the keyboard.
private fun closeSearch(
    focusManager: FocusManager,
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    agentFilter: MutableState<String?>,
    fieldFocused: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
) {
    // Every piece of search state is reset together, so reopening search starts with an empty
    // query, no agent filter and nothing submitted.
    searching.value = false
    query.value = ""
    agentFilter.value = null
    fieldFocused.value = false
    submitted.value = false
    // Clearing focus hides the keyboard.
    focusManager.clearFocus()
}

/// Search-submit handler: mark the query as submitted and drop the keyboard.
private fun KeyboardActionScope.onSearchSubmit(
    focusManager: FocusManager, submitted: MutableState<Boolean>,
) {
    // Submitting only sets the flag and drops focus. The query text itself is left unchanged.
    submitted.value = true
    focusManager.clearFocus()
}

/// Search-open action: enter search mode and load the persisted
/// recent-keyword chips.
private fun onSearchOpened(
    ctx: Context,
    searching: MutableState<Boolean>,
    recentKw: MutableState<List<String>>,
) {
    // The recent keywords are read from storage each time search opens, so a keyword saved by
    // openConversation shows up on the next open.
    searching.value = true
    recentKw.value = ChatSearchRecent.load(ctx)
}

/// One equal-width cell of the summary grid row.
@Composable
private fun RowScope.Cell(
    icon: ImageVector, desc: String, text: String, spinner: Boolean = false,
    onClick: () -> Unit,
) {
    // weight(1f) gives every cell in the row an equal share of the width, however long its label
    // is.
    Row(
        Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While the spinner shows, it takes the icon's place, so the label does not shift
        // sideways.
        if (spinner) {
            CircularProgressIndicator(
                Modifier.size(12.dp), strokeWidth = 1.5.dp,
            )
        } else {
            Icon(
                icon, desc, Modifier.size(14.dp),
                tint = AgsColors.blue,
            )
        }
        Spacer(Modifier.width(4.dp))
        // Turning off includeFontPadding keeps the 13sp label tight within the 15sp line height.
        Text(
            text, color = AgsColors.blue, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, lineHeight = 15.sp,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}


/** Tapping a sample chip shows the agent group it belongs to. */
private fun onSampleTap(ctx: Context, sample: String) {
    // The toast shows the group name that AgentLogos resolves for the sample id.
    toast(ctx, AgentLogos.groupName(sample))
}

/** Picking a recent keyword fills the query, submits it and hides the keyboard. */
private fun pickKeyword(
    kw: String,
    focusManager: FocusManager,
    query: MutableState<String>,
    submitted: MutableState<Boolean>,
) {
    // The query is set and submitted in one step, so the results for the chip show without a
    // second action.
    query.value = kw
    submitted.value = true
    focusManager.clearFocus()
}

/** Builds the content of a code task card; tapping a node opens its conversation. */
private fun chatCard(
    running: Set<Int>?,
    idleIds: Set<Int>,
    convById: Map<Int, AGSConversation>,
    onTap: () -> Unit,
    onOpen: (AGSConversation) -> Unit,
    onGoal: (AgsCodeTask) -> Unit,
    onBung: (AgsCodeTask, Boolean) -> Unit,
    t: AgsCodeTask,
    dim: Boolean,
): @Composable () -> Unit {
    // This returns a composable lambda without composing anything. The remember calls inside run
    // each time a caller invokes the lambda during composition.
    return {
        AgsCodeCard(
            t,
            dim,
            running ?: emptySet(),
            idleIds,
            remember(convById) { { id: Int -> convById[id]?.agentID } },
            remember(convById, onTap, onOpen) {
                { n: AgsCodeLogic.Nut ->
                    convById[n.conv]?.let { c ->
                        onTap()
                        // A node that points to a conversation not present in convById does
                        // nothing: there is no haptic and no navigation.
                        onOpen(c)
                    }
                }
            },
            remember(onGoal, t) { { onGoal(t) } },
            if (dim || t.bung) {
                null
            } else {
                remember(onBung, t) { { onBung(t, true) } }
            },
        )
    }
}

/** Opening a conversation from the list saves the search term and leaves search mode. */
private fun openConversation(
    onTap: () -> Unit,
    ctx: Context,
    onOpen: (AGSConversation) -> Unit,
    c: AGSConversation,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    closeSearch: () -> Unit,
) {
    // The haptic fires first. The query is then saved as a recent keyword only when it is not
    // blank.
    onTap()
    if (query.value.isNotBlank()) {
        ChatSearchRecent.remember(ctx, query.value)
    }
    // Search is closed before navigating, so returning to the list shows it without the search
    // state.
    if (searching.value) {
        closeSearch()
    }
    // Navigation happens last, after search has been closed.
    onOpen(c)
}

@Composable
private fun runToggleButton(
    run: Boolean?,
    busy: Map<Int, Boolean>,
    c: AGSConversation,
    onToggleRun: (AGSConversation, Boolean) -> Unit,
) {
    // The toggle passes run == true as wasRunning, so an unknown (null) state is treated as
    // stopped and the tap starts the run.
    val isBusy = busy[c.id] == true
    RunStopButton(
        run,
        isBusy,
        c.displayTitle,
        remember(onToggleRun, c, run) {
            { onToggleRun(c, run == true) }
        },
    )
}

@Composable
private fun gomButton(t: AgsCodeTask, onBung: (AgsCodeTask, Boolean) -> Unit) {
    // This row always collapses, because it passes false to onBung. The card's own action only
    // ever passes true.
    AgsCodeGomRow(
        t,
        remember(onBung, t) { { onBung(t, false) } },
    )
}

@Composable
private fun AgsTaskRow(
    lead: Dp,
    trunk: Dp,
    reach: Dp,
    isLast: Boolean,
    continueProjectTrunk: Boolean,
    content: @Composable () -> Unit,
    underLead: Boolean = false,
    padV: Dp = 4.dp,
) {
    // The extra treeBranch(false, 12.dp, 0.dp) layer is added only when both underLead and
    // continueProjectTrunk are true. ProjectChatBlock sets both only for the task rows nested
    // under a conversation.
    Box(
        Modifier
            .fillMaxWidth()
            .then(
                if (underLead && continueProjectTrunk) Modifier.treeBranch(false, 12.dp, 0.dp) else Modifier,
            )
            .treeBranch(isLast, trunk, reach)
            .padding(start = lead, top = padV, end = 10.dp, bottom = padV),
    ) { content() }
}

// region helpers

private fun mockProjects(): List<AGSProject> = listOf(
    AGSProject(1, "Project 468"),
    AGSProject(2, "Demo AGS"),
)


// ═══════════════════════════════════════════════════════════════════
//  Mock conversations per project
// ═══════════════════════════════════════════════════════════════════
private fun mockConvs(pid: Int): List<AGSConversation> = when (pid) {
    // Project 1 gets three conversations and every other id gets one. The id 9002 lines up with
    // the mock running set.
    1 -> listOf(
        AGSConversation(9001, 1, "bemam", "zalo-aba Coder"),
        AGSConversation(9002, 1, "coder", "Event tặng ngày dùng AGS"),
        AGSConversation(9003, 1, "bemam", "AGS Android C2")
    )
    else -> listOf(AGSConversation(9010, 2, "claude", "Chat mẫu"))
}

// Recomposition restart entry points: each re-invokes its composable with the same arguments.
@Composable
private fun agsTaskRowRestart(
    lead: Dp,
    trunk: Dp,
    reach: Dp,
    isLast: Boolean,
    continueProjectTrunk: Boolean,
    content: @Composable () -> Unit,
    underLead: Boolean,
    padV: Dp
) = AgsTaskRow(lead, trunk, reach, isLast, continueProjectTrunk, content, underLead, padV)

/**
 * Arguments are forwarded purely by position. showHeader/isRecentTab and currentConvId/currentProjectId
 * share types, so reordering either pair here still compiles but silently swaps the values.
 */
@Composable
private fun homeListScreenRestart(
    session: AGSSession,
    target: ConvTarget,
    onChangeMachine: () -> Unit,
    mockMode: Boolean,
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    showHeader: Boolean,
    isRecentTab: Boolean,
    currentConvId: Int?,
    currentProjectId: Int?,
    reloadKey: Int,
    onCurrentDeleted: () -> Unit,
    panelShown: Boolean
) = HomeListScreen(session, target, onChangeMachine, mockMode, onOpenChat, showHeader, isRecentTab, currentConvId, currentProjectId, reloadKey, onCurrentDeleted, panelShown)

/**
 * Positional forwarding again. onRename, onDelete and onOpen are all (AGSConversation) -> Unit, and
 * running/idleIds are both Set<Int>, so a swap compiles unnoticed.
 */
@Composable
private fun projectChatBlockRestart(
    target: ConvTarget,
    project: AGSProject,
    convs: List<AGSConversation>,
    convsLoaded: Boolean,
    err: String?,
    running: Set<Int>,
    idleIds: Set<Int>,
    busy: Map<Int, Boolean>,
    currentConvId: Int?,
    tree: Boolean,
    onCreateConv: () -> Unit,
    onRefresh: () -> Unit,
    onToggleRun: (AGSConversation, Boolean) -> Unit,
    onRename: (AGSConversation) -> Unit,
    onDelete: (AGSConversation) -> Unit,
    onOpen: (AGSConversation) -> Unit,
    agsState: AgsCodeState?,
    xongOpen: Boolean,
    onToggleXong: () -> Unit,
    onBung: (AgsCodeTask, Boolean) -> Unit,
    onGoal: (AgsCodeTask) -> Unit
) = ProjectChatBlock(target, project, convs, convsLoaded, err, running, idleIds, busy, currentConvId, tree, onCreateConv, onRefresh, onToggleRun, onRename, onDelete, onOpen, agsState, xongOpen, onToggleXong, onBung, onGoal)

/**
 * onOpen and onGear share one type, as do the two running maps, so their order must match
 * RecentTab exactly.
 */
@Composable
private fun recentTabRestart(
    items: List<RecentChat>,
    pinnedIds: Set<Int>,
    pinDevices: Map<Int, String>,
    currentKey: String,
    running: Set<String>,
    machineRunning: SnapshotStateMap<String, Set<String>>,
    machineIdle: SnapshotStateMap<String, Set<String>>,
    busy: Map<Int, Boolean>,
    currentConvId: Int?,
    recentMax: Int,
    recentGroup: Boolean,
    sortTick: Int,
    onOpen: (RecentChat) -> Unit,
    onGear: (RecentChat) -> Unit,
    onResort: () -> Unit,
    onToggleRun: (RecentChat, Boolean) -> Unit,
    onRecentMax: (Int) -> Unit,
    onRecentGroup: (Boolean) -> Unit
) = RecentTab(items, pinnedIds, pinDevices, currentKey, running, machineRunning, machineIdle, busy, currentConvId, recentMax, recentGroup, sortTick, onOpen, onGear, onResort, onToggleRun, onRecentMax, onRecentGroup)

/**
 * This forwards by position in the same way as recentTabRestart, so the same rule about matching
 * RecentTab's parameter order holds.
 */
@Composable
private fun recentTabRestartAlt(
    items: List<RecentChat>,
    pinnedIds: Set<Int>,
    pinDevices: Map<Int, String>,
    currentKey: String,
    running: Set<String>,
    machineRunning: SnapshotStateMap<String, Set<String>>,
    machineIdle: SnapshotStateMap<String, Set<String>>,
    busy: Map<Int, Boolean>,
    currentConvId: Int?,
    recentMax: Int,
    recentGroup: Boolean,
    sortTick: Int,
    onOpen: (RecentChat) -> Unit,
    onGear: (RecentChat) -> Unit,
    onResort: () -> Unit,
    onToggleRun: (RecentChat, Boolean) -> Unit,
    onRecentMax: (Int) -> kotlin.Unit,
    onRecentGroup: (Boolean) -> kotlin.Unit
) = RecentTab(items, pinnedIds, pinDevices, currentKey, running, machineRunning, machineIdle, busy, currentConvId, recentMax, recentGroup, sortTick, onOpen, onGear, onResort, onToggleRun, onRecentMax, onRecentGroup)

// ────────────────── The list screen ──────────────────

/**
 * Danh sách dự án và cuộc chat của một máy (hoặc tab "Gần đây" khi [isRecentTab]). Tải dự án khi mở,
 * khi quay lại app và khi [reloadKey] đổi; bấm dự án để mở cuộc chat của nó; kéo xuống để làm mới.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeListScreen(
    session: AGSSession,
    target: ConvTarget,
    onChangeMachine: () -> Unit,
    mockMode: Boolean,
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    showHeader: Boolean,
    isRecentTab: Boolean,
    currentConvId: Int?,
    currentProjectId: Int?,
    reloadKey: Int,
    onCurrentDeleted: () -> Unit,
    panelShown: Boolean = true,
) {
    // Everything below is recomposed whenever any state read here changes. Most state is therefore
    // remembered with target as its key, so switching machines starts from empty.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val tap = rememberTapHaptic()
    // A new client is built per target, and every request on this screen goes through it.
    val client = remember(target) { HostClient(ctx, session, target) }
    // The recents store is remembered without a key and is shared by both tabs and across target
    // changes.
    val recentStore = remember { RecentChatsStore(ctx) }
    val recent = recentStore.items.collectAsState()
    // Cuộc chat bị xoá: bỏ khỏi "Gần đây".
    LaunchedEffect(Unit) { GearCenter.convDeleted.collect(RecentChatRemover<Unit>(recentStore)) }
    val projects = remember(target) { mutableStateOf<List<AGSProject>>(emptyList()) }
    val convs = remember(target) { mutableStateMapOf<Int, List<AGSConversation>>() }
    val convErr = remember(target) { mutableStateMapOf<Int, String>() }
    val expanded = remember(target) { mutableStateMapOf<Int, Boolean>() }
    // busy is not keyed on target, so an in-flight toggle keeps its guard across a machine switch.
    val busy = remember { mutableStateMapOf<Int, Boolean>() }
    val agscode = remember(target) { mutableStateMapOf<Int, AgsCodeState>() }
    val agsXongOpen = remember(target) { mutableStateMapOf<Int, Boolean>() }
    val agsSeq = remember(target) { AgsCodeLogic.BoDem() }
    val loadedOnce = remember(target) { mutableStateOf(false) }
    // refreshing is not reset on a target switch. reloadKnown clears it in its finally block.
    val refreshing = remember { mutableStateOf(false) }
    val err = remember(target) { mutableStateOf<String?>(null) }
    val restRunning = remember(target) { mutableStateOf<Set<Int>>(emptySet()) }
    val autoOpened = remember(target) { mutableStateOf(false) }
    // Kênh sự kiện của máy: tập đang chạy / đang rảnh; chưa đồng bộ thì dùng danh sách REST.
    val events = if (mockMode) null else remember(target) { PtyPool.get(ctx, session, target) }
    // The fallback reports not synced, which keeps the REST running set in use.
    val ptySynced = events?.synced?.collectAsState() ?: remember { mutableStateOf(false) }
    val ptyRun = events?.running?.collectAsState() ?: remember { mutableStateOf(emptySet<String>()) }
    val ptyIdle = events?.idle?.collectAsState() ?: remember { mutableStateOf(emptySet<String>()) }
    // Ids from the event stream are strings, so entries that do not parse as Int are dropped. For
    // example, {"12", "abc"} gives {12}.
    val running: Set<Int> = if (readPtySynced(ptySynced)) readPtyRun(ptyRun).mapNotNull { it.toIntOrNull() }.toSet()
        else readRestRunning(restRunning)
    // The idle set always comes from the event stream, synced or not. In mock mode it is empty.
    val idleIds = readPtyIdle(ptyIdle).mapNotNull { it.toIntOrNull() }.toSet()
    // The launched loads read panelShownNow.value when they finish, so they see the panel state at
    // that moment and not at launch.
    val panelShownNow = rememberUpdatedState(panelShown)
    val createReq = remember { mutableStateOf<CreateRequest?>(null) }
    val subParent = remember { mutableStateOf<AGSProject?>(null) }
    val renameTarget = remember { mutableStateOf<Pair<AGSProject, AGSConversation>?>(null) }
    val renameText = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<Pair<AGSProject, AGSConversation>?>(null) }
    val agsSheet = remember { mutableStateOf<AgsCodeTask?>(null) }
    val menuOf = remember { mutableStateOf<Pair<Int, ProjectMenu>?>(null) }
    val searchIn = remember { mutableStateOf<AGSProject?>(null) }
    // Each change of the tree stamp recomputes the remembered depth and treeOn values below.
    val treeStamp by TreeProjectHub.stamp.collectAsState()

    // The Recent tab manages its own state in RecentTabHost, so none of these project-list effects
    // run there.
    if (!isRecentTab) {
        // Bảng cấu hình đổi tên / xoá dự án hay cuộc chat → tải lại như "Làm mới".
        LaunchedEffect(target, reloadKey, GearCenter.changed.collectAsState().value) {
            // This passes the running set as computed in this composition, not a live view like
            // the resume observer gets.
            reloadKnown(scope, mockMode, convs, refreshing, err, projects, restRunning, client, running, convErr,
                panelShownNow, recent, ctx, agsSeq, agscode, loadedOnce)
        }
        // Cuộc chat bị xoá: bỏ dòng của nó ngay.
        LaunchedEffect(target) {
            // Only deletions for this host apply. The deleted id is filtered out of every loaded
            // project's list, because the event does not say which project it belongs to.
            GearCenter.convDeleted.collect { (id, key) ->
                if (key == target.cacheKey) convs.keys.toList().forEach { p -> convs[p] = convs[p].orEmpty().filter { it.id != id } }
            }
        }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // The observer outlives this composition, so it is handed liveSet over an updated state
        // rather than the current running value.
        val runningNow = rememberUpdatedState(running)
        DisposableEffect(lifecycle, target) {
            reloadOnResumeEffect(lifecycle, loadedOnce, scope, mockMode, convs, refreshing, err, projects, restRunning,
                client, liveSet(runningNow), convErr, panelShownNow, recent, ctx, agsSeq, agscode)
        }
        // Lần đầu có danh sách: xếp theo cây dự án của máy (nếu có) và mở sẵn dự án của cuộc đang mở.
        LaunchedEffect(readLoadedOnce(loadedOnce)) {
            // The effect restarts when loadedOnce flips. The false run only returns, and the real
            // work happens once the first load has finished.
            if (!readLoadedOnce(loadedOnce)) return@LaunchedEffect
            // When the tree sync fails, the error is ignored and the host's own project order is
            // kept.
            if (!mockMode) runCatching { writeProjects(projects, TreeProjectHub.sync(ctx, target, session, readProjects(projects))) }
            val p = readProjects(projects).firstOrNull { it.id == currentProjectId }
            // autoOpened is keyed on target, so the current chat's project is expanded at most
            // once per machine. A later manual collapse sticks.
            if (p != null && !readAutoOpened(autoOpened)) {
                writeAutoOpened(autoOpened, true)
                // This builds the same toggle action as the header row of a collapsed project and
                // invokes it at once, as if the header had been tapped.
                ExpandProjectPanel(false, expanded, p, convs, scope, mockMode, running, convErr, client, panelShownNow,
                    recent, ctx, agsSeq, agscode)()
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The Recent tab has no pull-to-refresh. RecentTabHost supplies all of its state.
        if (isRecentTab) {
            RecentTabHost(session, recentStore, target, mockMode, onOpenChat, currentConvId, panelShown)
        } else PullToRefreshBox(
            isRefreshing = readRefreshing(refreshing),
            onRefresh = {
                reloadKnown(scope, mockMode, convs, refreshing, err, projects, restRunning, client, running, convErr,
                    panelShownNow, recent, ctx, agsSeq, agscode, loadedOnce, pull = true)
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(Modifier.fillMaxSize().testTag("danh sách dự án")) {
                // The header is optional. Without it, pull-to-refresh is the only refresh control.
                if (showHeader) item(key = "header") {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
                        Cell(Icons.Outlined.CreateNewFolder, "Dự án mới", "Dự án") {
                            // Clearing subParent makes the next created project a top-level one.
                            tap(); subParent.value = null; createReq.value = CreateRequest.Project(client)
                        }
                        // The spinner follows the same refreshing flag as pull-to-refresh.
                        Cell(Icons.Outlined.Refresh, "Làm mới", "Làm mới", spinner = readRefreshing(refreshing)) {
                            reloadKnown(scope, mockMode, convs, refreshing, err, projects, restRunning, client, running,
                                convErr, panelShownNow, recent, ctx, agsSeq, agscode, loadedOnce, pull = true)
                        }
                        // The cell's label shows the current machine's label.
                        Cell(Icons.Outlined.Devices, "Đổi máy", target.label, onClick = onChangeMachine)
                    }
                }
                // Reading err here ties this LazyColumn content to it, so the error item appears
                // or disappears as reloads set or clear it.
                val e = err.value
                if (e != null) item(key = "err") {
                    // LAN targets show a connection help card. Its hint loads asynchronously, and
                    // ConnectHelp.treeError fills the card until the hint arrives.
                    if (ConnectHelp.isLan(target)) {
                        var hint by remember { mutableStateOf<ConnectHelp.Hint?>(null) }
                        LaunchedEffect(target) { hint = ConnectHelp.hint(ctx, session, target) }
                        ConnectHelpCard(hint?.text ?: ConnectHelp.treeError(ctx), null, Modifier.padding(12.dp))
                    } else NoteRow(e)
                }
                // Until the first load finishes, a spinner shows. After that, "Chưa có dự án"
                // shows only when there is no error and the list is empty.
                if (!readLoadedOnce(loadedOnce)) item(key = "loading") {
                    Box(Modifier.padding(start = 56.dp, top = 6.dp, bottom = 6.dp)) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    }
                } else if (e == null && readProjects(projects).isEmpty()) item(key = "empty") { NoteRow("Chưa có dự án") }
                // Each project yields two lazy items, its header and its content, with keys
                // "p<id>" and "c<id>". Both keep their identity when the list is reordered.
                for (p in readProjects(projects)) {
                    // A missing entry counts as collapsed.
                    val open = expanded[p.id] == true
                    item(key = "p${p.id}") {
                        // The depth is cached per project and recomputed only when the tree stamp
                        // changes. It sets the header's indentation.
                        val depth = remember(treeStamp, p.id) { TreeProjectHub.depth(target, p.id) }
                        // onMode saves the sort mode under the host and project key, and re-sorts
                        // right away only when activity mode is picked. The other modes take
                        // effect through the saved mode on the next load.
                        ProjectHeaderRow(p, depth, open, menuOf,
                            onToggle = ExpandProjectPanel(open, expanded, p, convs, scope, mockMode, running, convErr,
                                client, panelShownNow, recent, ctx, agsSeq, agscode),
                            onAddChat = { createReq.value = CreateRequest.Conv(client, p, mockMode) },
                            onAddSub = { subParent.value = p; createReq.value = CreateRequest.Project(client) },
                            onMode = { m -> ConvSortModeStore.set(ctx, "${client.cacheKey}.${p.id}", m)
                                if (m == ConvSortMode.activity) resortConvs(client, convs, running, ctx, recent, p.id) },
                            onDrag = { scope.launch { openProjectTree(ctx, p, target, session, mockMode, convs, projects) } },
                            onSearch = { searchIn.value = p },
                            onConfig = { GearCenter.open(GearItem.Project(p, target)) },
                            treeOn = remember(treeStamp) { TreeProjectHub.isEnabled(target) },
                            mode = ConvSortModeStore.get(ctx, "${client.cacheKey}.${p.id}"),
                        )
                    }
                    // The content item exists even when the project is collapsed. ExpandSection
                    // animates its visibility rather than adding and removing the item.
                    item(key = "c${p.id}") {
                        ExpandSection(open) {
                            Column {
                                HomeListScreenProjectContent(target, p, convs, convErr, running, idleIds, busy,
                                    currentConvId, client, mockMode, recent, ctx, haptic, scope, recentStore, onOpenChat,
                                    agscode, agsXongOpen, agsSeq, createReq, restRunning, renameTarget, renameText,
                                    deleteTarget, agsSheet)(this@ExpandSection)
                                // The footer offers the same two create actions as the header
                                // menu: a new chat, or a sub-project with this project set as
                                // subParent.
                                ProjectFooterAdd(p.name,
                                    { createReq.value = CreateRequest.Conv(client, p, mockMode) },
                                    { subParent.value = p; createReq.value = CreateRequest.Project(client) })
                            }
                        }
                    }
                }
            }
        }
    }

    // A created project is added locally first. When subParent is set, it is then attached under
    // that parent in a background coroutine.
    createReq.value?.let { req ->
        CreateSheetDialog(req, onDismiss = { createReq.value = null },
            onProjectCreated = { p ->
                addProject(expanded, convs, ctx, tap, projects, p)
                subParent.value?.let { parent ->
                    scope.launch { attachProjectToParent(mockMode, target, p, parent.id, expanded, ctx, session, client, projects) }
                }
            },
            onConvCreated = { p, c -> createConversation(onOpenChat, recentStore, client, convs, tap, ctx, restRunning, p, target, c) })
    }
    // renameText is not reset here, so the field starts with whatever text was last written to it.
    renameTarget.value?.let { (p, c) ->
        AlertDialog(
            onDismissRequest = { renameTarget.value = null },
            title = { Text("Đổi tên cuộc chat") },
            text = {
                OutlinedTextField(readRenameText(renameText), { writeRenameText(renameText, it) }, singleLine = true,
                    modifier = Modifier.testTag("ô đổi tên cuộc chat"))
            },
            confirmButton = { RenameConfirmButton(c, scope, mockMode, client, p, tap, ctx, renameText, convs, renameTarget) },
            dismissButton = { TextButton({ renameTarget.value = null }) { Text("Huỷ") } },
        )
    }
    // Confirming passes the current conversation id so that deleting the open chat also triggers
    // onCurrentDeleted.
    deleteTarget.value?.let { (p, c) ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Xoá cuộc chat?") },
            text = { Text("«${c.displayTitle}» sẽ bị xoá khỏi máy.") },
            confirmButton = {
                TextButton({ confirmDelete(scope, deleteTarget, mockMode, convs, p, recentStore, c, client, ctx, currentConvId, onCurrentDeleted) }) {
                    Text("Xoá", color = AgsColors.red)
                }
            },
            dismissButton = { TextButton({ deleteTarget.value = null }) { Text("Huỷ") } },
        )
    }
    // The search covers only this project's loaded conversations. Choosing one closes the dialog
    // first and then records and opens the chat like a normal tap.
    searchIn.value?.let { p ->
        ProjectSearchDialog(p.name, convs[p.id].orEmpty(), emptyList(), convs[p.id] == null, running, idleIds, "",
            onOpen = { c -> searchIn.value = null; openConv(onOpenChat, recentStore, client, p, c, target) },
            onDismiss = { searchIn.value = null })
    }
    // The report action looks up the project's cwd by task projectId. A project missing from the
    // current list gives a null cwd.
    readAgsSheet(agsSheet)?.let { t ->
        AgsCodeSheet(t, client, onDismiss = { writeAgsSheet(agsSheet, null) }, onBaoCao = {
            val cwd = readProjects(projects).firstOrNull { it.id == t.projectId }?.cwd
            AgsCodeBaoCao.mo(t, ctx, target, cwd, session, scope)
        })
    }
}

/** Phần mở/đóng có hiệu ứng của một dự án. */
@Composable
private fun ExpandSection(open: Boolean, content: @Composable AnimatedVisibilityScope.() -> Unit) = AnimatedVisibility(open, content = content)

/** Hàng đầu của một dự án: mũi tên mở/đóng, avatar, tên, số cuộc chat và cụm nút + / ⋮. */
@Composable
private fun ProjectHeaderRow(
    p: AGSProject, depth: Int, open: Boolean, menuOf: MutableState<Pair<Int, ProjectMenu>?>,
    onToggle: () -> Unit, onAddChat: () -> Unit, onAddSub: () -> Unit, onMode: (ConvSortMode) -> Unit,
    onDrag: () -> Unit, onSearch: () -> Unit, onConfig: () -> Unit, treeOn: Boolean, mode: ConvSortMode,
) {
    // Each level of tree depth indents by 16dp on top of a base of 8dp. For example, depth 2 gives
    // 40dp.
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(start = (8 + depth * 16).dp, end = 6.dp, top = 4.dp, bottom = 4.dp)
        .testTag("dự án ${p.name}"),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(if (open) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = HomeColors.gray)
        ProjectAvatar(p)()
        Text(p.name, Modifier.weight(1f), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The count shows only when the project carries one.
        p.convCount?.let { Text("$it", color = HomeColors.gray, fontSize = 12.sp) }
        // One shared state holds the open menu as a (projectId, menu) pair, so opening another
        // project's menu closes this one. Passing null closes the menu.
        val cur = menuOf.value
        ProjectHeaderButtons(
            if (cur?.first == p.id) cur.second else null,
            { m -> menuOf.value = m?.let { p.id to it } },
            mode,
            treeOn, onAddChat, onAddSub, onMode, onDrag, onSearch, onConfig,
        )
    }
}

/**
 * Phần mở ra của một dự án: các cuộc chat (nút chạy/dừng, nhấn giữ để đổi tên / xoá / cấu hình),
 * bảng việc AGS Code của dự án (thẻ việc dưới cuộc chat lên plan, việc mồ côi, nhóm "Đã xong").
 */
@Composable
fun ProjectChatBlock(
    target: ConvTarget,
    project: AGSProject,
    convs: List<AGSConversation>,
    convsLoaded: Boolean,
    err: String?,
    running: Set<Int>,
    idleIds: Set<Int>,
    busy: Map<Int, Boolean>,
    currentConvId: Int?,
    tree: Boolean,
    onCreateConv: () -> Unit,
    onRefresh: () -> Unit,
    onToggleRun: (AGSConversation, Boolean) -> Unit,
    onRename: (AGSConversation) -> Unit,
    onDelete: (AGSConversation) -> Unit,
    onOpen: (AGSConversation) -> Unit,
    agsState: AgsCodeState?,
    xongOpen: Boolean,
    onToggleXong: () -> Unit,
    onBung: (AgsCodeTask, Boolean) -> Unit,
    onGoal: (AgsCodeTask) -> Unit,
) {
    val tap = rememberTapHaptic()
    // Tree mode indents conversation rows further, leaving room for the branch lines.
    val lead = if (tree) 30.dp else 12.dp
    Column(Modifier.fillMaxWidth()) {
        // The order of these cases matters. An error shows only when there is nothing to list, so
        // an older list stays visible after a failed reload, and the spinner shows only when there
        // is no error.
        when {
            err != null && convs.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                NoteRow(err)
                TextButton(onRefresh) { Text("Thử lại") }
            }
            !convsLoaded -> Box(Modifier.padding(start = 84.dp, top = 6.dp)) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            convs.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                NoteRow("Chưa có cuộc chat")
                TextButton(onCreateConv) { Text("+ Chat") }
            }
        }
        // The conversations that AgsCodeLogic.hienConvs returns are kept in the original convs
        // order, not in the order of its result.
        val shown = AgsCodeLogic.hienConvs(convs.map { it.id }, agsState).toSet().let { ids -> convs.filter { it.id in ids } }
        // Tasks are grouped only when the code state loaded with ok. Otherwise an empty Grouped()
        // adds no task rows.
        val g = if (agsState?.ok == true) AgsCodeLogic.gom(agsState.tasks, shown.map { it.id }) else AgsCodeLogic.Grouped()
        val convById = convs.associateBy { it.id }
        // Every task card shares the same running, idle and id lookup data. Only the task and its
        // dim flag vary.
        val card = { t: AgsCodeTask, dim: Boolean -> chatCard(running, idleIds, convById, tap, onOpen, onGoal, onBung, t, dim) }
        shown.forEachIndexed { i, c ->
            var menu by remember { mutableStateOf(false) }
            // Membership is checked against the merged running set, so the event stream's view
            // wins once it is synced.
            val run = c.id in running
            // A conversation row counts as last only when no moCoi or xong rows follow it, because
            // those rows continue the same branch line.
            AgsTaskRow(lead, 12.dp, 10.dp, i == shown.lastIndex && g.moCoi.isEmpty() && g.xong.isEmpty(), false, {
                Box {
                    // The open conversation gets a faint white background, and a long press opens
                    // the row menu.
                    ConvRow(c.agentID, c.displayTitle, "#${c.id}", run, 28.dp, 15, 1, true,
                        modifier = if (c.id == currentConvId) Modifier.background(Color.White.copy(alpha = 0.06f)) else Modifier,
                        idle = c.id in idleIds, icon = AGSIcons.conv(c.id),
                        trailing = { runToggleButton(run, busy, c, onToggleRun) },
                        onLongClick = { menu = true }, onClick = { onOpen(c) })
                    // The menu is anchored in the same Box as the row, so it drops down from that
                    // row.
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem({ Text("Đổi tên") }, { menu = false; onRename(c) }, leadingIcon = { Icon(Icons.Outlined.Edit, null) })
                        DropdownMenuItem({ Text("Cấu hình") }, {
                            menu = false; GearCenter.open(GearItem.Conv(c.id, c.title, c.agentID, project.id, target))
                        }, leadingIcon = { Icon(Icons.Outlined.Settings, null) })
                        DropdownMenuItem({ Text("Xoá", color = AgsColors.red) }, { menu = false; onDelete(c) },
                            leadingIcon = { Icon(Icons.Outlined.Delete, null, tint = AgsColors.red) })
                    }
                }
            })
            // Task cards under a conversation are indented 24dp past the lead and keep the parent
            // trunk drawn through them.
            for (t in g.theoDp[c.id].orEmpty()) AgsTaskRow(lead + 24.dp, lead + 6.dp, 10.dp, false, true, card(t, false), underLead = true)
            // The bungTheoDp entries use the collapse row in place of a full card.
            for (t in g.bungTheoDp[c.id].orEmpty()) AgsTaskRow(lead + 24.dp, lead + 6.dp, 10.dp, false, true, { gomButton(t, onBung) }, underLead = true)
        }
        // The last moCoi row closes the branch only when no xong group follows.
        g.moCoi.forEachIndexed { i, t -> AgsTaskRow(lead, 12.dp, 10.dp, i == g.moCoi.lastIndex && g.xong.isEmpty(), false, card(t, false)) }
        if (g.xong.isNotEmpty()) {
            // The group header closes the branch while the group is collapsed. When it is
            // expanded, the last xong row closes it instead.
            AgsTaskRow(lead, 12.dp, 10.dp, !xongOpen, false, { AgsCodeGroupHeader(g.xong.size, xongOpen, onToggleXong) })
            // Cards in this group are always built with dim set.
            if (xongOpen) g.xong.forEachIndexed { i, t -> AgsTaskRow(lead, 12.dp, 10.dp, i == g.xong.lastIndex, false, card(t, true)) }
        }
    }
}

// ────────────────── "Gần đây" ──────────────────

/** Cuộc chat gần đây còn chạy: của máy đang xem theo [running], của máy khác theo [machineRunning]. */
fun aliveOf(currentKey: String, running: Set<String>, machineRunning: Map<String, Set<String>>, r: RecentChat): Boolean {
    // A stored target's cacheKey takes precedence over targetKey. The current machine is checked
    // against running and other machines against their own sets. For example, convId 12 on another
    // host is alive only if that host's set holds "12".
    val key = r.target?.cacheKey ?: r.targetKey
    return r.convId.toString() in (if (key == currentKey) running else machineRunning[key].orEmpty())
}

/** Mốc hoạt động gần nhất: lần mở hoặc lần agent làm việc (PtyEvents), lấy mốc sau. */
fun lastOf(r: RecentChat): Long =
    maxOf(PtyEvents.lastWork["${r.target?.cacheKey ?: r.targetKey}#${r.convId}"] ?: 0L, r.openedAt)

/** Dòng có được ghim không (ghim lưu trên máy chủ theo mã cuộc chat, [pinDevices] = máy của từng cuộc). */
fun isPinnedRow(pinnedIds: Set<Int>, pinDevices: Map<Int, String>, r: RecentChat): Boolean =
    PinLogic.rowPinned(r.convId, r.device, pinnedIds, pinDevices.ifEmpty { null })

/** Trạng thái của tab "Gần đây": ghim, số dòng, gom theo dự án, chạy/dừng, theo dõi các máy trong danh sách. */
@Composable
private fun RecentTabHost(
    session: AGSSession,
    store: RecentChatsStore,
    target: ConvTarget,
    mockMode: Boolean,
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    currentConvId: Int?,
    panelShown: Boolean,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The prefs file "ags.home" holds the row limit, the grouping flag and the full-title flag
    // that RecentTab reads.
    val prefs = remember { ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE) }
    val items by store.items.collectAsState()
    val pinIds by store.pinIds.collectAsState()
    // With nothing saved, 20 rows show, and each "Xem thêm" press adds 20 more.
    val recentMax = remember { mutableStateOf(prefs.getInt("ags.home.recentInitial", 20)) }
    val recentGroup = remember { mutableStateOf(prefs.getBoolean("ags.home.recentGroupByProject", false)) }
    val recentSortTick = remember { mutableStateOf(0) }
    val busy = remember { mutableStateMapOf<Int, Boolean>() }
    val noProjects = remember { mutableStateOf(emptyList<AGSProject>()) }
    val machineRunning = remember { mutableStateMapOf<String, Set<String>>() }
    val machineIdle = remember { mutableStateMapOf<String, Set<String>>() }
    val machineSynced = remember { mutableStateMapOf<String, Boolean>() }
    // Each change of panelShown reloads pins when the panel is visible, the session is signed in
    // and mock mode is off, ignoring failures. The sort tick is bumped every time, including on
    // the first run.
    LaunchedEffect(panelShown) {
        if (panelShown && !mockMode && session.isSignedIn()) runCatching { reloadPins(store, session) }
        writeRecentSortTick(recentSortTick, readRecentSortTick(recentSortTick) + 1)
    }
    // Mỗi máy có mặt trong danh sách: theo dõi tập đang chạy / đang rảnh qua kênh sự kiện của máy đó.
    val machines = remember(items) { items.mapNotNull { it.target }.distinctBy { it.cacheKey } }
    // key(cacheKey) ties each machine's collectors to that machine. A machine that leaves the list
    // has its effect and child collectors cancelled, and a new machine starts fresh ones.
    if (!mockMode) for (t in machines) key(t.cacheKey) {
        LaunchedEffect(Unit) {
            // The running and idle collectors run as children of this effect, while the synced
            // collector runs in the effect itself and keeps it alive.
            val ev = PtyPool.get(ctx, session, t)
            launch { collectMachineRunning(ev, machineRunning, t) }
            launch { collectMachineIdle(ev, machineIdle, t) }
            ev.synced.collect(MachineSyncedCollector(machineSynced, t))
        }
    }
    // Pin toggling runs in a coroutine on this composable's scope.
    val onTogglePin: (RecentChat) -> Unit = { r -> scope.launch { togglePinFromRecent(store, session, r, mockMode, ctx) } }
    // Removal matches on both the conversation id and the host key, so the same id on another
    // machine stays.
    val onRemove: (RecentChat) -> Unit = { r -> store.remove(r.convId, r.targetKey) }
    // pinDevices is always an empty map here, so isPinnedRow gets null for devices. The running
    // set for the current machine comes from the per-machine collectors, not from HomeListScreen.
    RecentTab(
        items, pinIds, emptyMap(), target.cacheKey, machineRunning[target.cacheKey].orEmpty(), machineRunning,
        machineIdle, busy, currentConvId, readRecentMax(recentMax), readRecentGroup(recentGroup), readRecentSortTick(recentSortTick),
        onOpen = { r -> openRecentChat(onOpenChat, store, noProjects, target, r) },
        onGear = { r -> RecentChatGearOpener(r, target, pinIds, emptyMap(), onTogglePin, onRemove)() },
        onResort = { writeRecentSortTick(recentSortTick, readRecentSortTick(recentSortTick) + 1) },
        onToggleRun = { r, was ->
            if (busy[r.convId] != true) {
                // The busy flag guards against double taps. Unlike toggleRun, no local running set
                // is changed here, so the row waits for the event stream to report the new state.
                busy[r.convId] = true
                scope.launch {
                    runCatching {
                        if (!mockMode) withContext(Dispatchers.IO) {
                            // The request goes to the entry's own machine when it has one, and to
                            // the current target otherwise.
                            toggleConversationRun(ctx, session, r.target ?: target, was,
                                AGSConversation(r.convId, r.projectId, r.agentId, r.title))
                        }
                    }.onFailure { toast(ctx, (if (was) "Không dừng được: " else "Không bật được: ") + (it.message ?: "")) }
                    // busy is cleared after both success and failure, because runCatching absorbs
                    // the error and a toast reports it.
                    busy.remove(r.convId)
                }
            }
        },
        onRecentMax = { saveRecentInitial(prefs, recentMax, it) },
        onRecentGroup = { saveRecentGroupByProject(prefs, recentGroup, it) },
    )
}

/**
 * Danh sách "Gần đây": cuộc ghim lên đầu, rồi cuộc còn chạy, rồi theo lần hoạt động gần nhất; thứ tự
 * chỉ xếp lại khi [sortTick] đổi (mở bảng, bấm Sắp xếp) để dòng không nhảy khi đang xem.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RecentTab(
    items: List<RecentChat>,
    pinnedIds: Set<Int>,
    pinDevices: Map<Int, String>,
    currentKey: String,
    running: Set<String>,
    machineRunning: SnapshotStateMap<String, Set<String>>,
    machineIdle: SnapshotStateMap<String, Set<String>>,
    busy: Map<Int, Boolean>,
    currentConvId: Int?,
    recentMax: Int,
    recentGroup: Boolean,
    sortTick: Int,
    onOpen: (RecentChat) -> Unit,
    onGear: (RecentChat) -> Unit,
    onResort: () -> Unit,
    onToggleRun: (RecentChat, Boolean) -> Unit,
    onRecentMax: (Int) -> Unit,
    onRecentGroup: (Boolean) -> Unit,
) {
    val tap = rememberTapHaptic()
    // "Hiện đủ tên cuộc chat" (Cấu hình): tắt thì tên dài cắt bằng … ở một dòng.
    val fullTitle = LocalContext.current.getSharedPreferences("ags.home", Context.MODE_PRIVATE).getBoolean("ags.home.recentFullTitle", true)
    // The order is recomputed only when sortTick, the item count or the pinned ids change. An
    // update that keeps the same count, such as a reopened chat, leaves the rows where they are.
    val order = remember(sortTick, items.size, pinnedIds) {
        val cmp = LastActivityComparator(AliveThenComparator(PinnedRowComparator(pinnedIds, pinDevices), currentKey, running, machineRunning))
        items.sortedWith(cmp).map { it.key }
    }
    // Rows are looked up by key, so the remembered order still shows the current content of each
    // entry.
    val byKey = items.associateBy { it.key }
    // Entries whose key is not in the remembered order are appended at the end in their store
    // order.
    val sorted = order.mapNotNull { byKey[it] } + items.filter { it.key !in order }
    // For example, 45 sorted rows with recentMax 20 show 20 rows and a "Xem thêm (25)" button.
    val shown = sorted.take(recentMax)
    // Groups are keyed by host and project. groupBy keeps the order in which each group first
    // appears, and a group's name comes from its first entry, or "—" when that is null.
    val groups = if (recentGroup) shown.groupBy { "${it.targetKey}#${it.projectId}" }
        .map { (k, l) -> G(k, l.first().projectName ?: "—", l) } else listOf(G("", "", shown))
    LazyColumn(Modifier.fillMaxSize().testTag("danh sách gần đây")) {
        item(key = "recent-head") {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
                Cell(Icons.Outlined.SwapVert, "Sắp xếp", "Sắp xếp") { tap(); onResort() }
                Cell(Icons.Outlined.Folder, "Gom theo dự án", if (recentGroup) "Bỏ gom" else "Gom dự án") { tap(); onRecentGroup(!recentGroup) }
            }
        }
        // The empty note depends only on the item count, so it shows below the sort and group
        // buttons.
        if (items.isEmpty()) item(key = "recent-empty") { NoteRow("Chưa có cuộc chat nào mở gần đây") }
        for (g in groups) {
            // Only real groups, which have a non-empty key, get a header row.
            if (g.key.isNotEmpty()) item(key = "g-${g.key}") {
                Text(g.name, color = HomeColors.gray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 16.dp, top = 10.dp, bottom = 2.dp))
            }
            // The item key includes the group key, so the same chat under different groupings gets
            // distinct keys.
            items(g.list, key = { "r-${g.key}-${it.key}" }) { r ->
                val alive = aliveOf(currentKey, running, machineRunning, r)
                // The idle state is looked up in the set of the entry's own machine, with the same
                // key precedence as aliveOf.
                val idle = r.convId.toString() in machineIdle[r.target?.cacheKey ?: r.targetKey].orEmpty()
                // The pin icon depends on both the pinned ids and the device map handed in by the
                // caller.
                val pinned = isPinnedRow(pinnedIds, pinDevices, r)
                // When the full-title preference is off, titles are cut to one line. The subtitle
                // joins the project name and server name, leaving out whichever is null.
                ConvRow(r.agentId, r.title, listOfNotNull(r.projectName, r.serverName).joinToString(" · "), alive, 30.dp, 15, if (fullTitle) Int.MAX_VALUE else 1, false,
                    modifier = Modifier.padding(horizontal = 12.dp)
                        .then(if (r.convId == currentConvId) Modifier.background(Color.White.copy(alpha = 0.06f)) else Modifier),
                    idle = idle, icon = AGSIcons.conv(r.convId),
                    trailing = {
                        if (pinned) Icon(Icons.Filled.PushPin, "Đã ghim", Modifier.size(14.dp), tint = HomeColors.gray)
                        Icon(Icons.Outlined.Settings, "Cấu hình ${r.title}", Modifier.size(34.dp).clickable { onGear(r) }.padding(8.dp), tint = HomeColors.gray)
                        RecentChatRow(if (alive) true else false, busy, r, onToggleRun)
                    },
                    onLongClick = { onGear(r) }, onClick = RecentTabOpenAction(tap, onOpen, r))
            }
        }
        // The button shows only while sorted rows are hidden. Pressing it raises the limit by 20,
        // and RecentTabHost persists the new value.
        if (sorted.size > shown.size) item(key = "recent-more") {
            TextButton({ onRecentMax(recentMax + 20) }, Modifier.padding(start = 8.dp)) { Text("Xem thêm (${sorted.size - shown.size})") }
        }
    }
}
