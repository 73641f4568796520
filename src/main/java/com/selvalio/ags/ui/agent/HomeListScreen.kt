package com.selvalio.ags.ui.agent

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

/** Lần mở gần nhất của hội thoại hoặc lần làm việc gần nhất (PtyEvents), lấy mốc lớn hơn — khoá riêng theo host. */
private fun lastOfConv(
    client: HostClient,
    recent: State<List<RecentChat>>,
    c: AGSConversation,
): Long {
    val opened = readRecent(recent)
        .filter { it.convId == c.id && it.targetKey == client.cacheKey }
        .maxOfOrNull { it.openedAt } ?: 0L
    // Takes the later of the last work mark and the latest open for this host and conversation,
    // and 0 when neither exists. For example, opened 1000 and last work 1500 gives 1500. The key
    // joins cacheKey and id with '#', so the same id on another host never matches.
    return maxOf(PtyEvents.lastWork["${client.cacheKey}#${c.id}"] ?: 0L, opened)
}

/**
 * Sắp hội thoại: phiên ĐANG CHẠY lên TRÊN, giữa các phiên đang chạy thì theo
 * lần hoạt động gần nhất giảm dần; phần còn lại (và khi bằng nhau) → id giảm.
 */
private fun sortConvs(
    client: HostClient,
    recent: State<List<RecentChat>>,
    list: List<AGSConversation>,
    run: Set<Int>?,
): List<AGSConversation> {
    // The arguments are reversed (b before a) so that running conversations come first, because
    // true compares above false.
    val cmp = Comparator<AGSConversation> { a, b ->
        compareValues(run?.contains(b.id) == true, run?.contains(a.id) == true)
    }.thenByDescending { b -> if (run != null && run.contains(b.id)) lastOfConv(client, recent, b) else 0L }
        .thenByDescending { it.id }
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
    // This key must stay the same as the one in resortConvs, or a resort would not replace the
    // order that orderConvs reads.
    val k = "${HomeKeyConvOrder}.${client.cacheKey}.$pid"
    val saved = OrderStore.load(ctx, k)
    // An empty saved list counts as no saved order. The first sort is stored at once, so later
    // changes in running state do not move rows until resortConvs runs.
    return if (saved.isEmpty()) {
        val sorted = sortConvs(client, recent, list, running)
        OrderStore.save(ctx, k, sorted.map { it.id.toString() })
        sorted
    } else {
        // The fallback comparator puts the higher id first, the same as the last tie-break in
        // sortConvs.
        applyOrder(list, saved, { it.id.toString() }, Comparator { a, b -> compareValues(b.id, a.id) })
    }
}

/**
 * Sort lại TẤT CẢ cuộc của [pid] đang có trong [convs], ghi đè thứ tự đã lưu
 * và cập nhật danh sách.
 */
private fun resortConvs(
    client: HostClient,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    running: Set<Int>,
    ctx: Context,
    recent: State<List<RecentChat>>,
    pid: Int,
) {
    val k = "${HomeKeyConvOrder}.${client.cacheKey}.$pid"
    // If no list is loaded for pid, nothing is sorted, saved or replaced.
    val cur = convs[pid] ?: return
    val sorted = sortConvs(client, recent, cur, running)
    OrderStore.save(ctx, k, sorted.map { it.id.toString() })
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
    // In mock mode agscode is left untouched.
    if (mockMode) return
    scope.launch {
        // The token is taken before the fetch starts, so a newer load for the same pid makes this
        // result stale.
        val tok = agsSeq.bat(pid.toString())
        // The fetch runs on Dispatchers.IO, and the result is written back on the scope's own
        // dispatcher.
        val st = withContext(Dispatchers.IO) { fetchAgsState(client, pid) }
        // Chỉ ghi khi lượt tải này vẫn là lượt mới nhất của project.
        if (agsSeq.conMoi(pid.toString(), tok) && agscode[pid] != st) {
            // Writing only a changed value keeps readers of agscode from being notified with no
            // change.
            agscode[pid] = st
        }
    }
}

private const val HomeKeyConvOrder = "ags.home.convOrder"
