package com.selvalio.ags.ui.chat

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.agent.RunStopBadge
import com.selvalio.ags.ui.theme.DarkDialogBars
import kotlinx.coroutines.CoroutineScope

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
    idleIds: Set<Int>,
    onPick: (ConvTarget?, SwitchItem) -> Unit,
    onDismiss: () -> Unit,
    onPickOther: (ConvTarget, HostClient.RunningConv, String) -> Unit,
    allFoldKeys: Set<String>,
    allCollapsed: Boolean,
    collapsedState: MutableState<Set<String>>,
    noteState: MutableState<String?>,
    itemsState: MutableState<List<SwitchItem>>,
    othersState: MutableState<List<OtherMachine>>,
    otherIdle: SnapshotStateMap<String, Set<Int>>,
    otherRun: SnapshotStateMap<String, List<HostClient.RunningConv>>,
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
                                isIdle = item.conv.id in idleIds,
                                onTap = { tap(); onPick(target, item); onDismiss() },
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
                            // Cuộc chưa nghỉ lên trước, rồi cuộc đang mở ở máy đó, rồi id mới nhất.
                            val sorted = projConvs.sortedWith(
                                compareByDescending<HostClient.RunningConv> { it.id !in idle }
                                    .thenByDescending { it.id == o.target.convId }
                                    .thenByDescending { it.id }
                            )
                            // Row keys include cacheKey, so the same conv id on two machines gives
                            // two different LazyColumn keys. LazyColumn throws on duplicate keys.
                            items(sorted, key = { "oc-${o.target.cacheKey}-${it.id}" }) { conv ->
                                val running = otherRun[o.target.cacheKey]?.any { it.id == conv.id } == true
                                SessionRow(
                                    conv = conv,
                                    isActive = running,
                                    isIdle = conv.id in idle,
                                    onTap = { tap(); onPickOther(o.target, conv, projectName) },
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
