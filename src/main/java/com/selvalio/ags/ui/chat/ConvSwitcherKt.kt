package com.selvalio.ags.ui.chat

import android.app.Activity
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.shape.RoundedCornerShape
import com.selvalio.ags.chat.PtyPool
import android.content.ContextWrapper
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.agent.rememberTapHaptic
import com.selvalio.ags.util.vnNatural
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import androidx.compose.runtime.MutableState
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.agent.RunStopBadge
import com.selvalio.ags.ui.theme.DarkDialogBars
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException

/*
 * Bảng chọn cuộc: cuộc đang chạy của máy này (nhóm theo dự án) và cuộc đang chạy trên các máy khác.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConvSwitcherSheet(
    session: AGSSession,
    target: ConvTarget,
    currentConvId: Int,
    mockMode: Boolean,
    idleIds: Set<String> = emptySet(),
    onPick: (AGSProject, AGSConversation) -> Unit,
    /** Chọn cuộc ở MÁY KHÁC — kèm đích (ConvTarget) của máy đó. */
    onPickOther: (AGSProject, AGSConversation, ConvTarget) -> Unit = { _, _, _ -> },
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val tap = rememberTapHaptic()
    val scope = rememberCoroutineScope()
    // The MutableState holders are kept so the content composable can read and write the same
    // state.
    val itemsState = remember { mutableStateOf<List<SwitchItem>>(emptyList()) }
    var items by itemsState
    val noteState = remember { mutableStateOf<String?>("đang tải…") }
    var note by noteState
    // Các nhóm đang gập (khoá "me#tên dự án" cho máy này, "cacheKey#tên dự án" cho máy khác).
    // Mặc định mở hết.
    val collapsedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var collapsed by collapsedState
    // Đã áp cờ gập nhóm của bản debug chưa: chỉ áp một lần, sau đó người dùng mở lại được.
    var debugAppliedCollapse by remember { mutableStateOf(false) }
    // Bản debug: extra "ags.debug.switcherCollapsed" của Activity bật gập mọi nhóm lúc mở.
    val debugStartCollapsed = remember(ctx) {
        if (BuildConfig.DEBUG)
            // LocalContext may be a ContextWrapper, so the chain of base contexts is walked until
            // an Activity turns up; none found reads as false.
            generateSequence(ctx) { (it as? ContextWrapper)?.baseContext }
                .filterIsInstance<Activity>().firstOrNull()
                ?.intent?.getBooleanExtra("ags.debug.switcherCollapsed", false) == true
        else false
    }
    val othersState = remember { mutableStateOf<List<OtherMachine>>(emptyList()) }
    var others by othersState
    // Cuộc đang RẢNH trên từng máy khác (cacheKey → tập id), lấy từ PTY của máy đó.
    val otherIdle = remember { androidx.compose.runtime.mutableStateMapOf<String, Set<String>>() }
    // Cuộc đang CHẠY trên từng máy khác (cacheKey → tập id), lấy từ PTY của máy đó.
    val otherRun = remember { androidx.compose.runtime.mutableStateMapOf<String, Set<String>>() }
    // NẠP MỘT LẦN các máy khác đang trực tuyến (trừ máy đang xem) cùng cuộc đang chạy trên đó,
    // rồi theo dõi trạng thái rảnh/chạy qua PTY của từng máy.
    LaunchedEffect(target, mockMode) {
        // Other machines are not loaded in mock mode or when signed out.
        if (mockMode || !session.isSignedIn()) return@LaunchedEffect
        // Only a Cloud target has a device id; for any other target, no device is excluded.
        val mine = (target as? ConvTarget.Cloud)?.deviceId
        // If the trusted-device list cannot be read, the effect stops and no other machines are
        // shown.
        val trusted = runCatching {
            withContext(Dispatchers.IO) { session.trustedDevices(ctx) }
                .filter { it.online && it.id != mine }
        }.getOrNull() ?: return@LaunchedEffect
        // Machines are queried in parallel; one that fails yields null and is dropped, while the
        // rest still show. coroutineScope waits for every request.
        val found = MachinesLoader(trusted, ctx, session).run()
        // Khi đích không phải máy đám mây, bỏ máy có đúng tập cuộc như danh sách đang hiện.
        others = found.filterNot { mine == null && items.isNotEmpty() &&
            it.convs.map { c -> c.id }.toSet() == items.map { it.conv.id }.toSet() }
            .sortedWith { a, b -> vnNatural(a.label, b.label) }
        // These collectors run in this effect's scope, so they are cancelled when target or
        // mockMode changes or the sheet leaves composition.
        others.forEach { o ->
            val client = com.selvalio.ags.chat.PtyPool.get(ctx, session, o.target)
            launch { IdleWatcher(client, otherIdle, o).run() }
            launch { RunningWatcher(client, otherRun, o).run() }
        }
    }
    // Nạp cuộc của máy này: mọi dự án, chỉ giữ cuộc đang chạy.
    LaunchedEffect(target, mockMode, session.isSignedIn()) {
        // The loading note and a zero report go out before any request, so a stale count is never
        // shown while reloading.
        note = "đang tải…"
        AgentConvIndex.report(0, 0, note)
        try {
            if (!mockMode && !session.isSignedIn()) {
                // Signing out clears this machine's list and the other machines' list together.
                items = emptyList(); others = emptyList(); note = "chưa đăng nhập Trăng Đen"; AgentConvIndex.report(0, 0, note); return@LaunchedEffect
            }
            val client = HostClient(ctx, session, target)
            // Dữ liệu GIẢ cho chế độ mock.
            if (mockMode) {
                val p1 = AGSProject(id = 1, name = "AGS-IOS")
                val p2 = AGSProject(id = 2, name = "AGS-VER2")
                items = listOf(
                    SwitchItem(p1, AGSConversation(id = 9002, projectID = 1, agentID = "claude",
                        title = "Sửa nút logo agent")),
                    SwitchItem(p1, AGSConversation(id = 9003, projectID = 1, agentID = "bemam-mini",
                        title = "Rà báo lỗi D9")),
                    SwitchItem(p2, AGSConversation(id = 9004, projectID = 2, agentID = "coder",
                        title = "Đồng bộ ghim tài khoản")),
                )
                // Phần mẫu MÁY KHÁC.
                others = listOf(OtherMachine("Mac Dev", ConvTarget.Cloud("other-mac", "Mac Dev"),
                    listOf(HostClient.RunningConv(8801, "Chat máy khác", 3, "Demo AGS", "coder"))))
                note = null
                // +1: cuộc mẫu trên máy khác.
                AgentConvIndex.report(items.size + 1, 0, null)
                return@LaunchedEffect
            }
            // Projects and running ids are fetched one after the other on IO; a failure in either
            // lands in the catch below.
            val (projects, runSet) = withContext(Dispatchers.IO) { ProjectsLoader(client).run() }
            val out = ArrayList<SwitchItem>()
            var allConvCount = 0           // mọi cuộc của các dự án đọc được (kể cả cuộc không chạy)
            for (p in projects) {
                // One request per project, made in order; a failure here leaves items as they were
                // before this run.
                val onProject = withContext(Dispatchers.IO) { client.conversations(p.id) }
                allConvCount += onProject.size
                onProject.filter { runSet.contains(it.id) }.forEach { out.add(SwitchItem(p, it)) }
            }
            // hidden counts conversations that were read but are not running. For example, 7 read
            // and 2 running gives 5; it is clamped at 0.
            items = out
            // Số cuộc đọc được nhưng KHÔNG vào bảng (cuộc không chạy).
            val hidden = (allConvCount - items.size).coerceAtLeast(0)
            if (items.isEmpty()) { note = "không có cuộc chat"; AgentConvIndex.report(0, hidden, note); return@LaunchedEffect }
            note = null
            AgentConvIndex.report(items.size, hidden, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On error, items are not cleared; only the note changes to the status label.
            AgentConvIndex.reportError(e.message)
            note = AgentConvIndex.statusLabel()
        }
    }

    // Thứ tự cuộc: đang CHẠY trước, RẢNH sau; rồi theo lần làm việc gần nhất (PtyEvents.lastWork);
    // cuối cùng theo tên.
    val busy = remember(idleIds) { { c: SwitchItem -> c.conv.id.toString() !in idleIds } }
    // A missing timestamp reads as 0, which sorts that conversation after any with recorded work
    // in the same state.
    val last = remember(target) {
        { c: SwitchItem -> PtyEvents.lastWork[target.cacheKey + "#" + c.conv.id] ?: 0L }
    }
    val before = remember(busy, last) {
        Comparator<SwitchItem> { a, b ->
            val (ba, bb) = busy(a) to busy(b)
            when { ba != bb -> if (ba) -1 else 1
                   // Reversed compare: the most recent work comes first.
                   last(a) != last(b) -> last(b).compareTo(last(a))
                   else -> vnNatural(a.conv.displayTitle, b.conv.displayTitle) }
        }
    }
    // Nhóm THEO DỰ ÁN (tên trống → "Dự án khác"), bỏ cuộc trùng id. Cuộc trong nhóm xếp theo
    // bảng so sánh trên; các nhóm xếp theo cuộc đầu tiên của nhóm.
    val groups = items.distinctBy { it.conv.id }
        .groupBy { it.project.name.ifBlank { "Dự án khác" } }
        .map { (nm, list) -> nm to list.sortedWith(before) }    // sort bên trong từng nhóm
        .sortedWith(remember(before) {
            // groupBy never makes an empty list, so second[0] exists. Each group's first item is
            // its best-ranked one after the sort.
            Comparator<Pair<String, List<SwitchItem>>> { a, b -> before.compare(a.second[0], b.second[0]) }
        }) // nhóm xếp theo cuộc đầu
    // Khoá nhóm MÁY KHÁC bắt đầu bằng cacheKey (mỗi máy một nhóm riêng ⇒ tên máy trùng
    // nhau VẪN gập riêng được). Mọi khoá dùng cho nút THU/MỞ TẤT CẢ NHÓM.
    val allFoldKeys =
        (groups.map { "me#" + it.first } +
         others.flatMap { o -> o.convs.map { o.target.cacheKey + "#" + it.projectName.orEmpty().ifBlank { "Dự án khác" } } })
            .toSet()
    // Bản debug: áp cờ gập một lần cho TẤT CẢ nhóm.
    LaunchedEffect(debugStartCollapsed, allFoldKeys) {
        // The flag is spent only once keys exist; firing on an empty key set would use it up while
        // nothing is loaded.
        if (debugStartCollapsed && !debugAppliedCollapse && allFoldKeys.isNotEmpty()) {
            collapsed = allFoldKeys; debugAppliedCollapse = true
        }
    }
    // Mọi nhóm đều đang gập.
    val allCollapsed = allFoldKeys.isNotEmpty() && allFoldKeys.all { it in collapsed }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF0F1217),
        dragHandle = null,
    ) {
        ConvSwitcherSheetContent(groups, tap, target, scope, ctx, session, currentConvId, idleIds, onPick, onDismiss, onPickOther, allFoldKeys, allCollapsed, collapsedState, noteState, itemsState, othersState, otherIdle, otherRun)
    }
}

// Small private helpers that read and write the state values
// used by the conversation switcher sheet: items, note, collapsed sections,
// the debug flag for applied collapse, and the list of other machines.

private fun getItems(itemsDelegate: MutableState<List<SwitchItem>>): List<SwitchItem> =
    itemsDelegate.value

private fun setItems(
    itemsDelegate: MutableState<List<SwitchItem>>,
    list: List<SwitchItem>,
) {
    // Assigning value is what makes composables that read this state recompose.
    itemsDelegate.value = list
}

private fun getNote(noteDelegate: MutableState<String?>): String? =
    noteDelegate.value

private fun setNote(noteDelegate: MutableState<String?>, note: String?) {
    noteDelegate.value = note
}

private fun getCollapsed(collapsedDelegate: MutableState<Set<String>>): Set<String> =
    collapsedDelegate.value

private fun setCollapsed(
    collapsedDelegate: MutableState<Set<String>>,
    set: Set<String>,
) {
    // Pass a new set each time. Only assigning value records a state write, so changing a mutable
    // set in place would not be seen by readers.
    collapsedDelegate.value = set
}

private fun getDebugAppliedCollapse(debugAppliedCollapseDelegate: MutableState<Boolean>): Boolean =
    debugAppliedCollapseDelegate.value

private fun setDebugAppliedCollapse(
    debugAppliedCollapseDelegate: MutableState<Boolean>,
    applied: Boolean,
) {
    debugAppliedCollapseDelegate.value = applied
}

private fun getOthers(othersDelegate: MutableState<List<OtherMachine>>): List<OtherMachine> =
    othersDelegate.value

private fun setOthers(
    othersDelegate: MutableState<List<OtherMachine>>,
    list: List<OtherMachine>,
) {
    othersDelegate.value = list
}

/**
 * Nội dung bảng chọn cuộc chat: hàng tiêu đề (nút thu/mở tất cả, đếm đang chạy/dừng,
 * "Cuộc chat", nút đóng), rồi ghi chú, trạng thái trống hoặc danh sách cuộc chat của
 * máy đang mở và các máy khác đã kết nối.
 */
@Composable
private fun ColumnScope.ConvSwitcherSheetContent(
    localGroups: List<Pair<String, List<SwitchItem>>>,
    tap: () -> Unit,
    target: ConvTarget?,
    scope: CoroutineScope,
    ctx: Context,
    session: AGSSession?,
    currentConvId: Int,
    idleIds: Set<String>,
    onPick: (AGSProject, AGSConversation) -> Unit,
    onDismiss: () -> Unit,
    onPickOther: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    allFoldKeys: Set<String>,
    allCollapsed: Boolean,
    collapsedState: MutableState<Set<String>>,
    noteState: MutableState<String?>,
    itemsState: MutableState<List<SwitchItem>>,
    othersState: MutableState<List<OtherMachine>>,
    otherIdle: SnapshotStateMap<String, Set<String>>,
    otherRun: SnapshotStateMap<String, Set<String>>,
) {
    DarkDialogBars(0xFF0F1217.toInt())
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header: [thu/mở tất cả] [đếm đang chạy/dừng] "Cuộc chat" [✕].
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            if (allFoldKeys.isNotEmpty()) {
                // Nút thu tất cả / mở tất cả: thu = đưa mọi fold-key vào collapsed, mở = xoá hết.
                val tip = if (allCollapsed) "Mở tất cả" else "Thu tất cả"
                Box(
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.10f)).border(0.8.dp, Color.White.copy(alpha = 0.18f), CircleShape).testTag("nút Thu tất cả / Mở tất cả ở bảng chat nút logo agent").semantics { contentDescription = tip }.clickable {
                        tap()
                        // If everything is collapsed, this clears the set and opens every group.
                        // Otherwise it stores every fold key, so groups that were already folded
                        // stay folded.
                        collapsedState.value = if (allCollapsed) emptySet() else allFoldKeys
                    }, contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (allCollapsed) Icons.Filled.OpenInFull else Icons.Filled.CloseFullscreen,
                        contentDescription = tip, modifier = Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.90f),
                    )
                }
                Spacer(Modifier.width(8.dp))
            }
            // Any count state other than Known or Loading draws nothing before the title.
            when (val st = AgentConvIndex.countState()) {
                is AgentConvIndex.CountState.Known -> {
                    RunStopBadge(st.running, st.stopped); Spacer(Modifier.width(8.dp))
                }
                AgentConvIndex.CountState.Loading -> {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 1.5.dp)
                    Spacer(Modifier.width(8.dp))
                }
                else -> {}
            }
            // weight(1f) takes the width left over, which pushes the close button to the end of
            // the row.
            Text(
                "Cuộc chat", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Đóng",
                    tint = Color.White.copy(alpha = 0.9f), modifier = Modifier.size(18.dp))
            }
        }

        // The note shows only while both lists are empty; once anything loads, the list replaces
        // it. The exact text "đang tải…" shows a spinner instead of the note text.
        if (noteState.value != null && itemsState.value.isEmpty() && othersState.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                if (noteState.value == "đang tải…") {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(noteState.value!!, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                }
            }
        } else if (itemsState.value.isEmpty() && othersState.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Chưa có cuộc chat nào đang chạy",
                    color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
            }
        } else {
            // Máy chính (localGroups) mở đầu, rồi các máy KHÁC ĐÃ KẾT NỐI (others).
            androidx.compose.foundation.lazy.LazyColumn(modifier = Modifier.fillMaxWidth()) {
                localGroups.forEach { (projectName, items) ->
                    val keyPath = "me#${projectName}"
                    val collapsed = collapsedState.value.contains(keyPath)
                    // Every group in localGroups must hold at least one item, because first()
                    // throws NoSuchElementException on an empty list. The group's project id is
                    // taken from its first item.
                    val projectId = items.first().project.id
                    item(key = "h-$keyPath") {
                        LocalProjectHeader(
                            collapsed, items, tap, keyPath, target, scope, ctx, projectId, session,
                            collapsedState, projectName,
                        )
                    }
                    if (!collapsed) {
                        // Local row keys hold only the conv id, so one conv id must not appear in
                        // two local groups. On tap, tap() runs first, then onPick, then the sheet
                        // closes.
                        items(items, key = { "c-${it.conv.id}" }) { item ->
                            SessionRow(
                                item = item,
                                isCurrent = item.conv.id == currentConvId,
                                isIdle = item.conv.id.toString() in idleIds,
                                onTap = { tap(); onPick(item.project, item.conv); onDismiss() },
                            )
                        }
                    }
                }
                othersState.value.forEach { o ->
                    // Gom cuộc chat theo tên dự án (trống → "Dự án khác"), sắp theo tên.
                    val groupedByProject = run {
                        val m = LinkedHashMap<String, MutableList<HostClient.RunningConv>>()
                        // A null or blank project name falls into the same "Dự án khác" bucket.
                        // toSortedMap then orders groups by natural String order, which is
                        // case-sensitive, so the order convs arrived in does not decide group
                        // order. Each list keeps the order from o.convs.
                        o.convs.forEach { c -> m.getOrPut(c.projectName?.ifBlank { "Dự án khác" } ?: "Dự án khác") { mutableListOf() }.add(c) }
                        m.toSortedMap()
                    }
                    groupedByProject.forEach { (projectName, projConvs) ->
                        val keyPath = "${o.target.cacheKey}#${projectName}"
                        val collapsed = keyPath in collapsedState.value
                        // A group only exists once a conv has been added to it, so the list is
                        // never empty here. firstOrNull() just keeps projectId nullable.
                        val rootConv = projConvs.firstOrNull()
                        val projectId = rootConv?.projectId
                        item(key = "oh-${keyPath}") {
                            OtherProjectHeader(
                                collapsed, projConvs, tap, keyPath, projectId, o, scope, ctx, session,
                                collapsedState, projectName,
                            )
                        }
                        if (!collapsed) {
                            // A machine with no idle entry counts every conv as not idle. It then
                            // sorts all of them to the top and shows none as idle.
                            val idle = otherIdle[o.target.cacheKey] ?: emptySet()
                            // Cuộc chưa nghỉ lên trước, rồi lần làm việc gần nhất, rồi id mới nhất.
                            val sorted = projConvs.sortedWith(
                                LastWorkComparator(compareByDescending<HostClient.RunningConv> { it.id.toString() !in idle }, o)
                                    .thenByDescending { it.id }
                            )
                            // Row keys include cacheKey, so the same conv id on two machines gives
                            // two different LazyColumn keys. LazyColumn throws on duplicate keys.
                            items(sorted, key = { "oc-${o.target.cacheKey}-${it.id}" }) { conv ->
                                val running = conv.id.toString() in otherRun[o.target.cacheKey].orEmpty()
                                SessionRow(
                                    conv = conv,
                                    isActive = running,
                                    isIdle = conv.id.toString() in idle,
                                    onTap = {
                                        tap()
                                        onPickOther(
                                            AGSProject(conv.projectId ?: 0, projectName),
                                            AGSConversation(conv.id, conv.projectId, conv.agentId, conv.title),
                                            o.target,
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
        // Bottom gap under the list or empty state.
        Box(modifier = Modifier.height(16.dp))
    }
}

/** MÁY KHÁC: cuộc đang chạy trên từng máy đã ghép. */
data class OtherMachine(val label: String, val target: ConvTarget, val convs: List<HostClient.RunningConv>)

private val Cyan = Color(0.34f, 0.89f, 1f)

/** Hàng một cuộc ở máy này; cuộc đang mở được tô nổi. */
@Composable
private fun SessionRow(item: SwitchItem, isCurrent: Boolean, isIdle: Boolean, onTap: () -> Unit) =
    SessionBox(item.conv.displayTitle, isCurrent, if (isIdle) "💤" else null, onTap)

/** Hàng một cuộc ở máy khác: 💤 khi nghỉ, ⚡ khi đang chạy. */
@Composable
private fun SessionRow(conv: HostClient.RunningConv, isActive: Boolean, isIdle: Boolean, onTap: () -> Unit) =
    // The idle mark takes precedence: an idle chat never shows the running mark, even if it is
    // also in the running set.
    SessionBox(conv.title ?: "Phiên #${conv.id}", false, if (isIdle) "💤" else if (isActive) "⚡" else null, onTap)

@Composable
private fun SessionBox(title: String, isCurrent: Boolean, mark: String?, onTap: () -> Unit) {
    Row(Modifier.fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(if (isCurrent)
                    Cyan.copy(alpha = 0.24f)
                else Color.Black.copy(alpha = 0.25f))
                .border(
                    1.dp,
                    if (isCurrent)
                        Cyan.copy(alpha = 0.6f)
                    else Color.White.copy(alpha = 0.06f),
                    RoundedCornerShape(12.dp),
                )
                .clickable(onClick = onTap)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                color = Color.White,
                fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (mark != null) Text(mark, fontSize = 12.sp)
        }
    }
}

/** Tiêu đề nhóm dự án của máy này; chạm để gập/mở nhóm. */
@Composable
private fun LocalProjectHeader(
    collapsed: Boolean, items: List<SwitchItem>, tap: () -> Unit, keyPath: String, target: ConvTarget?,
    scope: CoroutineScope, ctx: Context, projectId: Int, session: AGSSession?,
    collapsedState: MutableState<Set<String>>, projectName: String,
) = GroupHeader(null, projectName, items.size, collapsed) { tap(); toggleFold(collapsedState, keyPath) }

/** Tiêu đề nhóm (máy + dự án) của máy khác; chạm để gập/mở nhóm. */
@Composable
private fun OtherProjectHeader(
    collapsed: Boolean, projConvs: List<HostClient.RunningConv>, tap: () -> Unit, keyPath: String, projectId: Int?,
    o: OtherMachine, scope: CoroutineScope, ctx: Context, session: AGSSession?,
    collapsedState: MutableState<Set<String>>, projectName: String,
) = GroupHeader(o.label, projectName, projConvs.size, collapsed) { tap(); toggleFold(collapsedState, keyPath) }

private fun toggleFold(collapsedState: MutableState<Set<String>>, keyPath: String) {
    collapsedState.value = if (keyPath in collapsedState.value) collapsedState.value - keyPath else collapsedState.value + keyPath
}

@Composable
private fun GroupHeader(machine: String?, pname: String, count: Int, collapsed: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (machine != null) {
            Icon(Icons.Default.Computer, null, Modifier.size(11.dp),
                tint = Color.White.copy(alpha = 0.7f))
            Text(machine, Modifier.weight(1f, fill = false),
                color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Icons.Default.Folder, null, Modifier.size(11.dp),
            tint = Color(0xFFFFD60A))
        Text(pname.uppercase(), Modifier.weight(1f, fill = false), color = Cyan,
            fontSize = 13.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("$count", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        Icon(if (collapsed) Icons.Default.KeyboardArrowRight else Icons.Default.KeyboardArrowDown, null,
            Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.6f))
    }
}
