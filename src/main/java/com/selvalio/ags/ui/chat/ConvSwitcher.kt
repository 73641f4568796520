package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.PtyEvents
import com.selvalio.ags.chat.PtyPool
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.agent.AgentAvatar
import com.selvalio.ags.ui.agent.RunStopBadge
import com.selvalio.ags.ui.agent.RunningRing
import com.selvalio.ags.ui.agent.rememberTapHaptic
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.util.vnNatural

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Nút đổi cuộc chat (logo + mũi tên trên một pill) và sheet chọn cuộc chat đang chạy,
// gồm cuộc ở máy này và cuộc ở các máy khác đang online.

private val Cyan = Color(0.34f, 0.89f, 1f)

@Composable
fun ConvSwitcherButton(
    /** id agent để hiện logo. */
    agentId: String?,
    running: Boolean,
    /** Cuộc đang nghỉ → không có vòng chạy, hiện 💤 ở góc logo. */
    idle: Boolean = false,
    onLogo: () -> Unit,
    onArrow: () -> Unit,
) {
    val tap = rememberTapHaptic()
    Box(contentAlignment = Alignment.TopStart) {
        // Pill hai khoang (LOGO | MŨI TÊN), ngăn bằng một vạch dọc mảnh.
        Row(
            modifier = Modifier
                .height(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.12f))
                .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(10.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Khoang trái = logo agent, có vòng chạy khi cuộc đang làm việc.
            Box(
                modifier = Modifier.width(36.dp).height(34.dp)
                    .clickable { tap(); onLogo() },
                contentAlignment = Alignment.Center,
            ) {
                // The ring is shown only while the chat is running and not idle. An idle chat
                // shows a plain avatar.
                if (running && !idle) RunningRing(26.dp) { AgentAvatar(agentId, 26.dp) }
                else AgentAvatar(agentId, 26.dp)
            }
            Box(Modifier.width(1.dp).height(34.dp).background(Color.White.copy(alpha = 0.16f)))
            // Khoang phải = mũi tên xuống, bấm để mở sheet đổi cuộc chat.
            Box(
                modifier = Modifier.width(42.dp).height(34.dp).clickable { tap(); onArrow() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.KeyboardArrowDown, "Đổi cuộc chat",
                    Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.92f),
                )
            }
        }
        // Huy hiệu nghỉ ở góc phải-trên của khoang logo.
        if (idle && running) {
            // An x offset of 22dp inside the 36dp logo compartment puts the badge over the logo's
            // top-right corner. It appears only when the chat is both idle and running.
            Text(
                "💤", fontSize = 9.sp,
                modifier = Modifier
                    .offset(x = 22.dp, y = (-7).dp)
                    .height(14.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Cyan)
                    .padding(horizontal = 3.dp),
            )
        }
    }
}

/**
 * Sheet chọn cuộc chat đang chạy. Phần đầu: cuộc ở máy này, nhóm theo dự án. Phần sau:
 * cuộc ở các máy khác đang online, nhóm theo máy rồi theo dự án. [mockMode]: dùng dữ liệu
 * mẫu, không gọi mạng.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConvSwitcherSheet(
    session: AGSSession,
    target: ConvTarget,
    currentConvId: Int,
    mockMode: Boolean,
    idleIds: Set<String> = emptySet(),
    onPick: (project: AGSProject, conv: AGSConversation) -> Unit,
    onPickOther: (project: AGSProject, conv: AGSConversation, targetDev: ConvTarget) -> Unit = { _, _, _ -> },
    onDismiss: () -> Unit,
) {
    class OtherMachine(val label: String, val target: ConvTarget, val convs: List<HostClient.RunningConv>)

    val ctx = LocalContext.current
    val tap = rememberTapHaptic()
    var switchItems by remember { mutableStateOf<List<SwitchItem>>(emptyList()) }
    var note by remember { mutableStateOf<String?>("đang tải…") }
    var machines by remember { mutableStateOf<List<OtherMachine>>(emptyList()) }
    // Trạng thái nghỉ / đang chạy của cuộc ở máy khác, theo cacheKey của máy.
    val otherIdle = remember { mutableStateMapOf<String, Set<String>>() }
    val otherRun = remember { mutableStateMapOf<String, Set<String>>() }
    // Liệt kê các máy khác đang online kèm cuộc đang chạy, rồi theo dõi trạng thái từng máy.
    LaunchedEffect(target, mockMode) {
        // In mock mode, the other effect fills machines with sample data, so this one does
        // nothing.
        if (mockMode || !session.isSignedIn()) return@LaunchedEffect
        // Only a Cloud target has a device id. For other targets mine is null, and no device is
        // excluded as "this machine".
        val mine = (target as? ConvTarget.Cloud)?.deviceId
        // Any failure while loading devices ends the effect quietly, and machines stays as it was.
        val devices = runCatching { withContext(Dispatchers.IO) { loadDevices(session, ctx) } }.getOrNull() ?: return@LaunchedEffect
        // Offline devices and this device itself are excluded.
        val online = devices.filter { it.online && it.id != mine }
        // coroutineScope waits until every machine has answered or failed before the list is
        // replaced.
        val out = coroutineScope {
            online.map { d ->
                async(Dispatchers.IO) {
                    // A machine whose running() call fails becomes null and is dropped, so one
                    // unreachable machine does not hide the others.
                    runCatching {
                        val t = ConvTarget.Cloud(d.id, d.name)
                        OtherMachine(d.name, t, HostClient(ctx, session, t).runningList())
                    }.getOrNull()
                }
            }.awaitAll().filterNotNull()
        }
        // Both effects run at the same time, so this takes whatever local list exists at this
        // moment. If it has not loaded yet, liveIds is empty and no machine is hidden.
        val liveIds = switchItems.map { it.conv.id }.toSet()
        machines = out
            // Ẩn máy có đúng các cuộc như máy này khi máy này không phải máy cloud.
            .filterNot {
                // Applies only when the current target is not Cloud (mine is null): a machine
                // whose running ids exactly equal the local ones is hidden. For example, local
                // {12, 15} hides a machine that reports {15, 12}.
                mine == null && liveIds.isNotEmpty() &&
                    it.convs.map { c -> c.id }.toSet() == liveIds
            }
            // Tên máy theo thứ tự tự nhiên.
            .sortedWith { a, b -> vnNatural(a.label, b.label) }
        // Each collector is launched in this effect's scope, so it runs until target or mockMode
        // changes or the sheet leaves composition. Results are keyed by cacheKey, so machines
        // never overwrite each other's sets.
        machines.forEach { m ->
            val ev = PtyPool.get(ctx, session, m.target)
            launch { ev.idleIds.collect { otherIdle[m.target.cacheKey] = it } }
            launch { ev.runningIds.collect { otherRun[m.target.cacheKey] = it } }
        }
    }
    // Cuộc đang chạy ở máy này: duyệt từng dự án, giữ các cuộc có trong tập đang chạy.
    // Số cuộc chạy / dừng được báo cho AgentConvIndex.
    LaunchedEffect(target, mockMode, session.isSignedIn()) {
        // This effect reruns on sign-in changes and resets to loading first. The text must match
        // the check that shows the spinner below exactly.
        note = "đang tải…"
        AgentConvIndex.report(0, 0, "đang tải…")
        try {
            if (!mockMode && !session.isSignedIn()) {
                switchItems = emptyList(); machines = emptyList()
                note = "chưa đăng nhập Trăng Đen"
                AgentConvIndex.report(0, 0, "chưa đăng nhập Trăng Đen")
                return@LaunchedEffect
            }
            val client = HostClient(ctx, session, target)
            if (mockMode) {
                // Dữ liệu mẫu: 2 cuộc ở máy này và 1 máy khác có 1 cuộc đang chạy.
                val p1 = AGSProject(1, "Project 468")
                switchItems = listOf(
                    SwitchItem(p1, AGSConversation(9002, 1, "claude", "Event tặng ngày dùng AGS")),
                    SwitchItem(p1, AGSConversation(9003, 1, "bemam-mini", "AGS Android C2")),
                )
                machines = listOf(
                    OtherMachine("Mac Dev", ConvTarget.Cloud("other-mac", "Mac Dev"),
                        listOf(HostClient.RunningConv(8801, "Chat máy khác", 2, "Demo AGS", "coder"))),
                )
                note = null
                // This counts the two sample local chats plus the one sample chat on the other
                // machine: 2 + 1 = 3.
                val total2 = switchItems.size + 1
                AgentConvIndex.report(total2, 0, null)
                return@LaunchedEffect
            }
            val (projects, run) = withContext(Dispatchers.IO) { loadProjects(client) }
            val out = mutableListOf<SwitchItem>()
            var totalConvs = 0
            for (p in projects) {
                // Projects are fetched one after another, so the total wait grows with the number
                // of projects.
                val cs = withContext(Dispatchers.IO) { loadConvs(client, p) }
                totalConvs += cs.size
                cs.filter { it.id in run }.forEach { out.add(SwitchItem(p, it)) }
            }
            switchItems = out
            // Every chat that is not running counts as stopped. For example, 7 chats with 2
            // running gives 5 stopped. The count never drops below 0.
            val stopped = (totalConvs - out.size).coerceAtLeast(0)
            if (out.isEmpty()) { note = "không có cuộc chat"
                AgentConvIndex.report(0, stopped, "không có cuộc chat"); return@LaunchedEffect }
            note = null
            AgentConvIndex.report(out.size, stopped, null)
        } catch (e: Exception) {
            // On error, the note shows AgentConvIndex's status label, and any items loaded earlier
            // stay on screen.
            AgentConvIndex.reportError(e.message)
            note = AgentConvIndex.statusLabel()
        }
    }
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState,
        containerColor = Color(0xFF0F1217), dragHandle = null) {
        // The system bars use the same color as the sheet container so the two blend together.
        DarkDialogBars(0xFF0F1217.toInt())
        Column(Modifier.fillMaxWidth()) {
        // Tiêu đề, kèm số cuộc chạy/dừng hoặc vòng tải, và nút đóng.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The header badge follows AgentConvIndex's shared count, not this sheet's note.
            when (val cs = AgentConvIndex.countState()) {
                is AgentConvIndex.CountState.Known -> {
                    RunStopBadge(cs.running, cs.stopped)
                    Spacer(Modifier.width(8.dp))
                }
                AgentConvIndex.CountState.Loading -> {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 1.5.dp)
                    Spacer(Modifier.width(8.dp))
                }
                else -> Unit
            }
            Text("Cuộc chat", Modifier.weight(1f), color = Color.White, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, null, tint = Color.White)
            }
        }
        // Chỉ hiện trạng thái khi chưa có cuộc nào để liệt kê.
        if (note != null && switchItems.isEmpty() && machines.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                // A spinner appears only when note is exactly the loading text. Any other note is
                // shown as plain text.
                if (note == "đang tải…") CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text(note!!, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
            }
        } else if (switchItems.isEmpty() && machines.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Chưa có cuộc chat nào đang chạy", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
            }
        } else {
        LazyColumn(Modifier.fillMaxWidth()) {
            // Thứ tự trong máy này: cuộc đang làm việc trước, rồi lần làm việc gần nhất
            // trước, hoà thì theo tên tự nhiên.
            val busy = { c: SwitchItem -> c.conv.id.toString() !in idleIds }
            // lastWork is keyed "cacheKey#id". A chat with no entry counts as 0 and sorts after
            // any chat with recorded work.
            val tw = { c: SwitchItem -> PtyEvents.lastWork["${target.cacheKey}#${c.conv.id}"] ?: 0L }
            val cmpSwitch = Comparator<SwitchItem> { a, b ->
                val ba = busy(a); val bb = busy(b)
                when {
                    // A busy chat sorts before an idle one, whatever its time or title.
                    ba != bb -> if (ba) -1 else 1
                    // The larger timestamp comes first, so the most recent work is on top.
                    tw(a) != tw(b) -> tw(b).compareTo(tw(a))
                    else -> vnNatural(a.conv.displayTitle, b.conv.displayTitle)
                }
            }
            // Bỏ cuộc trùng id, nhóm theo dự án; các dự án xếp theo cuộc đầu của nhóm.
            val groups = switchItems.distinctBy { it.conv.id }.groupBy { it.project.id }
                .values.map { it.sortedWith(cmpSwitch) }
                .sortedWith { a, b -> cmpSwitch.compare(a.first(), b.first()) }
            for (list in groups) {
                // A blank project name falls back to a generic label.
                val pname = list.first().project.name.ifBlank { "Dự án khác" }
                // The "h-" and "c-" prefixes keep project header keys apart from chat keys with
                // the same number.
                item(key = "h-${list.first().project.id}") {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Default.Folder, null, Modifier.size(11.dp),
                            tint = Color(0xFFFFD60A))
                        Text(pname.uppercase(), color = Cyan,
                            fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                items(list, key = { "c-${it.conv.id}" }) { c ->
                    Row(Modifier.fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(if (c.conv.id == currentConvId)
                                    Cyan.copy(alpha = 0.24f)
                                else Color.Black.copy(alpha = 0.25f))
                                .border(
                                    1.dp,
                                    if (c.conv.id == currentConvId)
                                        Cyan.copy(alpha = 0.6f)
                                    else Color.White.copy(alpha = 0.06f),
                                    RoundedCornerShape(12.dp),
                                )
                                .clickable { tap(); onPick(c.project, c.conv); onDismiss() }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                c.conv.displayTitle,
                                color = Color.White,
                                fontSize = 12.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            if (c.conv.id.toString() in idleIds) Text("💤", fontSize = 12.sp)
                        }
                    }
                }
            }
            // Máy khác: mỗi dự án một tiêu đề (máy + dự án), theo sau là các cuộc của nó.
            for (m in machines) {
                val byProject = m.convs.groupBy {
                    // A null or blank project name on another machine goes into the same fallback
                    // group.
                    it.projectName?.takeIf { name -> name.isNotBlank() } ?: "Dự án khác"
                }
                // toSortedMap orders project names by plain string order, unlike the vnNatural
                // ordering used for machines and local titles.
                for ((key, value) in byProject.toSortedMap()) {
                    // The key includes the machine and the project name, so the same project name
                    // on two machines does not collide.
                    item(key = "oh-${m.target.cacheKey}-$key") {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(Icons.Default.Computer, null, Modifier.size(11.dp),
                                tint = Color.White.copy(alpha = 0.7f))
                            Text(m.label, Modifier.weight(1f, fill = false),
                                color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Icon(Icons.Default.Folder, null, Modifier.size(11.dp),
                                tint = Color(0xFFFFD60A))
                            Text(key.uppercase(), Modifier.weight(1f, fill = false), color = Cyan,
                                fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Until this machine's idle flow emits, the set is empty and every chat is
                    // treated as busy.
                    val miSet = otherIdle[m.target.cacheKey].orEmpty()
                    // Order: non-idle first, then most recent work, then the higher id.
                    val rows = value.sortedWith(
                        compareByDescending<HostClient.RunningConv> { it.id.toString() !in miSet }
                            .thenByDescending { PtyEvents.lastWork["${m.target.cacheKey}#${it.id}"] ?: 0L }
                            .thenByDescending { it.id }
                    )
                    // Khoá có cacheKey của máy: cùng id ở hai máy không được trùng khoá.
                    items(rows, key = { "oc-${m.target.cacheKey}-${it.id}" }) { rc ->
                        val running = rc.id.toString() in otherRun[m.target.cacheKey].orEmpty()
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                    .background(Color.Black.copy(alpha = 0.25f))
                                    .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                                    .clickable {
                                        tap()
                                        onPickOther(
                                            AGSProject(rc.projectId ?: 0, key),
                                            AGSConversation(rc.id, rc.projectId, rc.agent, rc.title),
                                            m.target,
                                        )
                                    }
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    rc.title,
                                    color = Color.White,
                                    fontSize = 12.sp, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                // The idle mark takes precedence: an idle chat never shows the
                                // running mark, even if it is also in the running set.
                                if (rc.id.toString() in miSet) Text("💤", fontSize = 12.sp)
                                else if (running) Text("⚡", fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
        }
        // Đệm dưới cùng của sheet.
        Box(Modifier.height(16.dp))
        }
    }
}
