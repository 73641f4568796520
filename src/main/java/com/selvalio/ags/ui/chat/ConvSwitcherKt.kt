package com.selvalio.ags.ui.chat

import android.app.Activity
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
    // MÁY KHÁC: cuộc đang chạy trên từng máy đã ghép.
    data class OtherMachine(val label: String, val target: ConvTarget, val convs: List<HostClient.RunningConv>)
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
        val found = coroutineScope {
            trusted.map { d ->
                async {
                    runCatching {
                        val t = HostClient.cloudTarget(ctx, session, d.id)
                        OtherMachine(d.name, t, HostClient(ctx, session, t).runningList())
                    }.getOrNull()
                }
            }.awaitAll().filterNotNull()
        }
        // Khi đích không phải máy đám mây, bỏ máy có đúng tập cuộc như danh sách đang hiện.
        others = found.filterNot { mine == null && items.isNotEmpty() &&
            it.convs.map { c -> c.id }.toSet() == items.map { it.conv.id }.toSet() }
            .sortedWith { a, b -> vnNatural(a.label, b.label) }
        // These collectors run in this effect's scope, so they are cancelled when target or
        // mockMode changes or the sheet leaves composition.
        others.forEach { o ->
            val client = com.selvalio.ags.chat.PtyPool.get(ctx, session, o.target)
            launch { client.collectIdle { otherIdle[o.target.cacheKey] = it } }
            launch { client.collectRun { otherRun[o.target.cacheKey] = it } }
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
                    SwitchItem(p1, AGSConversation(id = 9002, projectId = 1, agentScope = "claude",
                        title = "Sửa nút logo agent")),
                    SwitchItem(p1, AGSConversation(id = 9003, projectId = 1, agentScope = "bemam-mini",
                        title = "Rà báo lỗi D9")),
                    SwitchItem(p2, AGSConversation(id = 9004, projectId = 2, agentScope = "coder",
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
            val (projects, runSet) = withContext(Dispatchers.IO) {
                val projects = client.fetchProjects()
                val runSet = client.fetchRunningConvIds()
                projects to runSet
            }
            val out = ArrayList<SwitchItem>()
            var allConvCount = 0           // mọi cuộc của các dự án đọc được (kể cả cuộc không chạy)
            for (p in projects) {
                // One request per project, made in order; a failure here leaves items as they were
                // before this run.
                val onProject = withContext(Dispatchers.IO) { client.fetchConvs(p.id) }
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
