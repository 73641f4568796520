/*
 * Renders the Compose views for AgsCode tasks: a task card, a collapse header for finished tasks,
 * a gather row, and a bottom sheet with task details and log history. The card builds one chip per
 * entry from AgsCodeLogic.nutVai and styles each chip by AgsCodeLogic.trangThaiVai, using the
 * caller's running and idle sets of conv ids. Taps go back to the caller through callbacks,
 * because none of these composables keep any state of their own. The sheet loads logs through
 * HostClient.agscodeLogs on the IO dispatcher, keyed by task id. It then shows an error, a
 * spinner, an empty note, or the logs with the last one on top.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless card. When dim is set, the whole card fades to 0.55 alpha and the accent bar turns
 * gray. agentOf may return null, and that value goes straight to AgentAvatar. Passing onBung as
 * null hides the trailing "bung" button.
 */
@Composable
fun AgsCodeCard(
    task: AgsCodeTask, dim: Boolean,
    running: Set<Int>, idleIds: Set<Int>,
    agentOf: (Int) -> String?,
    onVai: (AgsCodeLogic.Nut) -> Unit,
    onGoal: () -> Unit,
    onBung: (() -> Unit)?,
) {
    // IntrinsicSize.Min sets the Box height to its children's minimum intrinsic height, which is
    // the Column's. The 3 dp accent bar's fillMaxHeight then stretches to match the text instead
    // of having no bounded height to fill.
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(IntrinsicSize.Min)
        .alpha(if (dim) 0.55f else 1f)
        .clip(RoundedCornerShape(10.dp))
        .background(HomeColors.cell)
    ) {
        // The bar and the Column share the Box without offset. Only the Column's 10 dp padding
        // keeps the text clear of the bar.
        Box(modifier = Modifier
            .width(3.dp)
            .fillMaxHeight()
            .align(Alignment.CenterStart)
            .background(
                when {
                    dim -> HomeColors.gray3
                    else -> Color(0xFF0A84FF)
                }
            )
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                task.title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The goal line is the only tap target for onGoal. When mucTieu is empty it shows a
            // placeholder instead, and it is capped at three lines.
            Text(
                task.mucTieu.ifEmpty { "(chưa có mục tiêu)" },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onGoal() },
                color = HomeColors.gray,
                fontSize = 12.sp,
                maxLines = 3,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (n in AgsCodeLogic.nutVai(task)) {
                    // The chip state comes from two booleans: is this conv id in running, and is
                    // it in idleIds. This card reacts to only two states. Khong grays the avatar
                    // and sets 0.7 alpha, and Idle adds the "zZ" badge. Any other state renders at
                    // full alpha with no badge.
                    val st = AgsCodeLogic.trangThaiVai(n.conv in running, n.conv in idleIds)
                    // Clip comes before border and clickable so the ripple follows the rounded
                    // shape. Padding comes after clickable, so the padded area is part of the tap
                    // target.
                    Row(modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, HomeColors.gray3, RoundedCornerShape(8.dp))
                        .alpha(
                            when {
                                // nhuong is checked before the state, so such a chip is always
                                // 0.35 alpha. Its click is also disabled, so onVai never receives
                                // a chip with nhuong set from this card.
                                n.nhuong -> 0.35f
                                st == AgsCodeLogic.VaiState.Khong -> 0.7f
                                else -> 1f
                            }
                        )
                        .clickable(enabled = !n.nhuong) { onVai(n) }
                        .padding(horizontal = 6.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Box {
                            AgentAvatar(
                                agentOf(n.conv), 22.dp,
                                grayed = st == AgsCodeLogic.VaiState.Khong,
                            )
                            // The badge is aligned TopEnd inside the Box, so it overlaps the
                            // avatar's corner instead of taking up space in the row.
                            if (st == AgsCodeLogic.VaiState.Idle) Text(
                                "zZ", modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .background(HomeColors.idleCyan, RoundedCornerShape(50))
                                    .padding(horizontal = 2.dp),
                                color = Color(0xFF0A4A6E), fontSize = 7.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                        Text(
                            n.nhan, color = Color.White, fontSize = 12.sp,
                            fontWeight = FontWeight.Medium, maxLines = 1,
                        )
                    }
                }
                // The weighted Spacer takes the leftover width, which pushes the "bung" button to
                // the right edge of the row.
                Spacer(Modifier.weight(1f))
                if (onBung != null) Text(
                    "bung", color = Color.White, fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, HomeColors.gray3, RoundedCornerShape(8.dp))
                        .clickable { onBung() }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A single bordered text button labelled with the task title. Every tap on it goes to onGom.
 */
@Composable
fun AgsCodeGomRow(task: AgsCodeTask, onGom: () -> Unit) {
    Text(
        "gom việc: ${task.title}", color = Color.White, fontSize = 12.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, HomeColors.gray3, RoundedCornerShape(8.dp))
            .clickable { onGom() }
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/** Hàng "Đã xong (N)" gập/bung. */
@Composable
fun AgsCodeGroupHeader(count: Int, open: Boolean, onTap: () -> Unit) {
    // The whole row is tappable. The caller owns open and count and must flip open itself in
    // onTap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onTap() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            if (open) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
            contentDescription = null, tint = HomeColors.gray,
            modifier = Modifier.size(14.dp),
        )
        Text("Đã xong ($count)", color = HomeColors.gray, fontSize = 12.sp)
    }
}

@Composable
fun AgsCodeSheet(task: AgsCodeTask, client: HostClient, onDismiss: () -> Unit, onBaoCao: (() -> Unit)? = null) {
    // Both states are remembered under task.id. Opening the sheet for another task resets logs and
    // err to null, so the spinner shows again.
    var logs by remember(task.id) { mutableStateOf<List<AgsCodeLog>?>(null) }
    var err by remember(task.id) { mutableStateOf<String?>(null) }
    // The effect is keyed on the same id. A change cancels the running load and starts a new one,
    // so an old task's logs cannot land in the new state.
    LaunchedEffect(task.id) {
        // The fetch runs on Dispatchers.IO to keep the network off the main thread. A thrown
        // exception becomes the err text, and logs stays null.
        runCatching { withContext(Dispatchers.IO) { client.agscodeLogs(task.id) } }
            .onSuccess { logs = it }
            .onFailure { err = "Không đọc được lịch sử: ${it.message}" }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(task.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The status label always shows. " · " and hienTrangGhi are appended only when the
            // note is non-empty. For example, a note "b" gives "<label> · b", and an empty note
            // gives just "<label>".
            Text(
                AgsCodeLogic.nhanHienTrang(task.hienTrang) +
                    if (task.hienTrangGhi.isEmpty()) "" else " · ${task.hienTrangGhi}",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(task.mucTieu.ifEmpty { "(chưa có mục tiêu)" }, fontSize = 14.sp)
            // The report button appears only when onBaoCao is supplied.
            if (onBaoCao != null) TextButton(onBaoCao) { Text("Mở báo cáo") }
            Text(
                "Cập nhật ${AgsCodeLogic.gioTuongDoi(task.updatedAt)}",
                color = HomeColors.gray, fontSize = 12.sp,
            )
            Text(
                "Lịch sử", color = HomeColors.gray, fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
            // logs is a delegated var, so Kotlin cannot smart-cast it. Copying it into the local
            // ls lets the isEmpty and loop branches treat it as non-null. err has no such copy,
            // which is why it uses !!.
            val ls = logs
            when {
                // err is checked first because a failed load leaves logs null. Without this order
                // the spinner would stay up forever.
                err != null -> Text(err!!, color = HomeColors.stopRed, fontSize = 12.sp)
                ls == null -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), strokeWidth = 2.dp,
                )
                ls.isEmpty() -> Text(
                    "Chưa có lịch sử", color = HomeColors.gray, fontSize = 12.sp,
                )
                else -> for (l in ls.asReversed()) {
                    Column(modifier = Modifier.padding(vertical = 2.dp)) {
                        Text(l.viec, fontSize = 14.sp)
                        if (l.ghiChu.isNotEmpty()) Text(l.ghiChu, color = HomeColors.gray, fontSize = 12.sp)
                        // The time is shown only when at is positive. For at of 0 or less, the
                        // line reads just l.ai.
                        Text(
                            l.ai + if (l.at > 0) " · ${AgsCodeLogic.gioTuongDoi(l.at)}" else "",
                            color = HomeColors.gray3, fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}
