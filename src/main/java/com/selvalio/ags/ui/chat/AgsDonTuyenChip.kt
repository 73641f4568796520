/*
 * Draws a small lime chip holding an on/off switch, a ⚙ button, a 🛟 button and an optional hint,
 * with a two-page settings dropdown anchored under it. The caller owns every piece of visible
 * state (chip, expanded, gear, loi, quanLy) and learns of every tap only through the callbacks;
 * the only state kept here is the dropdown's current page and the animation tick in TrangChon. The
 * dropdown shows TrangChinh until a gear key is tapped, then TrangChon for that key; picking an
 * item reports onChon and returns to the main page. The task dialog is shown next to the menu, not
 * inside it, whenever quanLy is true.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.chat.AgsDonTuyenChip
import com.selvalio.ags.chat.AgsGearKhoa
import com.selvalio.ags.chat.AgsMamxGear
import kotlinx.coroutines.delay

/**
 * Chip background; DtSwitchOn is the track colour of both switches when on, and DtXanh marks the
 * running task, the chosen gear item and the "see all" link.
 */
private val DtChipLime = Color(0xFF9BE15D)
private val DtSwitchOn = Color(0xFF1F6B2A)
private val DtXanh = Color(0xFF3F9B2F)

/**
 * Chip Đơn tuyến: gạt bật/tắt, ⚙ mở menu cài đặt, 🛟 cứu hộ.
 * Menu có hai trang (chính ⇄ chọn gear); [quanLy] mở dialog quản lý Task.
 */
@Composable
fun AgsDonTuyenChipView(
    chip: AgsDonTuyenChip,
    hint: String,
    expanded: Boolean,
    gear: AgsMamxGear?,
    loi: String,
    onChon: (AgsGearKhoa, String) -> Unit,
    quanLy: Boolean,
    onQuanLy: (Boolean) -> Unit,
    onTask: suspend (String, List<Int>, String?) -> String?,
    onToggle: () -> Unit,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onToggleDefault: () -> Unit,
    onCuuHo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here so the ⚙ and 🛟 click handlers below can both call it without reading the
    // composition local inside a lambda.
    val haptic = LocalHapticFeedback.current

    // The Box is the anchor for the DropdownMenu below, so the menu opens from the chip's top-left
    // corner; the dialog is also placed here so it lives as long as the chip.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The fixed 24dp height sets the height of every button in the row, and only the
        // bottom-left corner is rounded.
        Row(
            modifier = Modifier
                .height(24.dp)
                .clip(RoundedCornerShape(bottomStart = 8.dp))
                .background(DtChipLime)
                .padding(horizontal = 8.dp)
                .testTag("chip-don-tuyen"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text("Đơn tuyến", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = Color.Black, letterSpacing = 0.2.sp)

            // nút gạt bật/tắt đơn tuyến (Switch thu nhỏ 0.55)
            Box(
                Modifier.size(width = 34.dp, height = 24.dp).clickable { onToggle() }.testTag("nut-gat-don-tuyen"),
                contentAlignment = Alignment.Center,
            ) {
                // The switch only shows chip.bat and never flips it itself: both the wrapping Box
                // click and onCheckedChange call onToggle, and the new value comes back from the
                // caller through chip.
                Switch(
                    checked = chip.bat, onCheckedChange = { onToggle() },
                    modifier = Modifier.scale(0.55f),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = DtSwitchOn,
                        uncheckedThumbColor = Color.White, uncheckedTrackColor = Color.Black.copy(alpha = 0.35f),
                        uncheckedBorderColor = Color.Transparent,
                    ),
                )
            }
            // ⚙ mở/đóng menu cài đặt
            Box(
                Modifier.defaultMinSize(minWidth = 24.dp, minHeight = 24.dp)
                    .clickable { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onToggleMenu() }
                    .testTag("nut-banh-rang-don-tuyen"),
                contentAlignment = Alignment.Center,
            ) { Text("⚙", fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, color = Color.Black) }
            // 🛟 Cứu hộ
            Box(
                Modifier.defaultMinSize(minWidth = 24.dp, minHeight = 24.dp)
                    .clickable { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onCuuHo() }
                    .testTag("nut-cuu-ho-don-tuyen"),
                contentAlignment = Alignment.Center,
            ) { Text("🛟", fontSize = 13.sp) }

            // dòng báo nhỏ cạnh chip
            if (hint.isNotEmpty()) {
                // Shown only for a non-empty hint, on one line with an ellipsis, so a long message
                // cannot make the 24dp chip taller.
                Text(
                    hint,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color.Black.copy(alpha = 0.78f))
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                        .testTag("dong-bao-nho-don-tuyen"),
                )
            }
        }

        // menu cài đặt đổ từ chip — hai trang (chính ⇄ chọn gear).
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissMenu,
            modifier = Modifier
                .width(272.dp)
                .testTag("hop-cai-dat-don-tuyen"),
        ) {
            // mỗi lần mở/đóng menu thì quay về trang chính
            var trang by remember(expanded) { mutableStateOf<AgsGearKhoa?>(null) }
            // The Column holds whichever page is current and adds a 2dp spacer at the bottom of
            // both pages.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Copied into a local val because trang is a delegated var, which Kotlin cannot
                // smart-cast to non-null in the check below.
                val khoa = trang
                // The choice page needs both a key and gear data; if gear turns null while a key
                // is set, the main page is shown instead.
                if (khoa != null && gear != null) {
                    // After a pick, onChon gets the key and item id, then trang is reset, so the
                    // next frame shows the main page again; "← quay lại" only resets trang.
                    TrangChon(khoa, gear, { trang = null }, { v -> onChon(khoa, v); trang = null })
                } else {
                    // Tapping a gear row sets trang to that key, which swaps this page out for
                    // TrangChon; the "see all" link only asks the caller to open the dialog.
                    TrangChinh(chip, gear, loi, onToggleDefault, { onQuanLy(true) }, { trang = it })
                }
                Spacer(modifier = Modifier.height(2.dp))
            }
        }

        // Independent of expanded: the dialog stays up after the menu closes and is dismissed only
        // by the caller setting quanLy to false through onQuanLy(false).
        if (quanLy) {
            AgsQuanLyTaskDialog(gear, onTask, { onQuanLy(false) })
        }
    }
}

/** Trang chính — gạt mặc định cho chat mới, danh sách Task, các khoá gear. */
@Composable
private fun TrangChinh(
    chip: AgsDonTuyenChip,
    gear: AgsMamxGear?,
    loi: String,
    onToggleDefault: () -> Unit,
    onXemTask: () -> Unit,
    onMo: (AgsGearKhoa) -> Unit,
) {
    // The whole row is a tap target for the default switch, and the switch also calls
    // onToggleDefault, so either tap flips chip.macDinh through the caller.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onToggleDefault() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text("Tự bật đơn tuyến cho chat mới", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Box(Modifier.testTag("nut-gat-chat-sau-don-tuyen")) {
            Switch(
                checked = chip.macDinh, onCheckedChange = { onToggleDefault() },
                modifier = Modifier.scale(0.8f),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White, checkedTrackColor = DtSwitchOn,
                    uncheckedThumbColor = Color.White, uncheckedTrackColor = Color.Gray.copy(alpha = 0.55f),
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
        }
    }

    // The caller's error text is shown under the default toggle and is hidden when it is empty.
    if (loi.isNotEmpty()) Text(loi, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("loi-gear"))

    // ── Task — chỉ hiện khi đang bật và có task ──
    if (chip.bat && gear != null && gear.tasks.isNotEmpty()) {
        // This whole block is shown only when the chip is on and gear has at least one task.
        HorizontalDivider()
        Text("Task", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // Only the first three entries of tasksXep are listed, while the link below counts every
        // entry in gear.tasks; with five tasks, three rows appear and the link reads "Xem đầy đủ
        // (5) ›".
        gear.getTasksXep().take(3).forEach { t ->
            val dang = t.id == gear.taskDang
            // Closed tasks (t.dong) are dimmed to 55% opacity but still listed.
            Row(
                modifier = Modifier.fillMaxWidth().alpha(if (t.dong) 0.55f else 1f).testTag("dong-task-" + t.id),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A fixed 10dp column, so names line up whether or not a row has the bullet; only
                // the task whose id equals gear.taskDang gets the bullet and bold text.
                Text(if (dang) "●" else " ", fontSize = 12.sp, color = DtXanh, modifier = Modifier.width(10.dp))
                Text("#${t.id} · ${t.ten}", fontSize = 12.sp, fontWeight = if (dang) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
                // A closed task shows "đóng" before its turn count.
                Text(if (t.dong) "đóng · ${t.luot} lượt" else "${t.luot} lượt", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Text(
            "Xem đầy đủ (${gear.tasks.size}) ›", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = DtXanh,
            modifier = Modifier.fillMaxWidth().clickable { onXemTask() }.padding(vertical = 8.dp)
                .testTag("nut-xem-day-du-task"),
        )
    }

    // ── Gear — mỗi khoá mở trang chọn ──
    if (gear != null) {
        HorizontalDivider()
        // One row for each AgsGearKhoa value, in declaration order, with that key's current value
        // from gear.giaTri on the right.
        for (kh in AgsGearKhoa.values()) {
            Row(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 36.dp)
                    .clickable { onMo(kh) }.testTag("dong-gear-${kh.key}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(kh.ten, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // The weight pushes the value to the right edge and lets it wrap to two lines
                // before the ellipsis, so a long value does not push the "›" out of the row.
                Text(
                    gear.giaTri(kh), fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.End,
                    modifier = Modifier.weight(1f),
                )
                Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** Trang chọn gear theo khoá. Hoạt cảnh: lật frame mỗi 120ms. */
@Composable
private fun TrangChon(
    kh: AgsGearKhoa,
    gear: AgsMamxGear,
    onBack: () -> Unit,
    onChon: (String) -> Unit,
) {
    Text(
        "← quay lại", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().clickable { onBack() }.padding(vertical = 8.dp)
            .testTag("nut-quay-lai-gear"),
    )
    Text(kh.ten, fontSize = 13.sp, fontWeight = FontWeight.Bold)

    // A key with no entry in gear.ds is treated like an empty list; the empty message below is
    // then shown, and the loop draws nothing.
    val ds = gear.ds[kh] ?: emptyList()
    // The MODEL key gets its own empty message; every other key shares the generic one.
    if (ds.isEmpty()) {
        Text(
            if (kh == AgsGearKhoa.MODEL) "Playlist này không chọn model được" else "Chưa có mục nào",
            fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Shared animation tick for every item's frames, kept across recompositions. It starts at 0
    // each time this page is opened, because the page leaves composition when the user goes back.
    var nhip by remember { mutableStateOf(0) }
    val anim = kh == AgsGearKhoa.HOAT_CANH
    if (anim) {
        // The loop runs only on the HOAT_CANH page and is cancelled when the page leaves
        // composition; each increment every 120ms recomposes the frame texts below.
        LaunchedEffect(Unit) {
            while (true) { delay(120); nhip++ }
        }
    }
    for (muc in ds) {
        // False when dangDung has no entry for this key, so no item gets the green border or tick.
        val dc = muc.id == gear.dangDung[kh]
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                .border(1.dp, if (dc) DtXanh else Color.Transparent, RoundedCornerShape(6.dp))
                .clickable { onChon(muc.id) }.padding(6.dp).testTag("muc-gear-${kh.key}-${muc.id}"),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row {
                Text(muc.ten, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (dc) Text("✓", color = DtXanh)
            }
            if (muc.moTa.isNotEmpty()) {
                Text(muc.moTa, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (muc.frames.isNotEmpty()) {
                Text(
                    muc.frames[nhip % muc.frames.size],
                    fontFamily = FontFamily.Monospace, fontSize = 14.sp,
                    maxLines = 1,
                )
            }
            // xem trước bảng màu: nền "bg" và các màu chữ
            if (muc.mau.isNotEmpty()) {
                // The palette preview paints its "bg" colour behind four sample lines; missing or
                // badly formatted colours fall back to gray through mauHex.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(5.dp))
                        .background(mauHex(muc.mau["bg"]))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // Each pair is sample text and the palette key whose colour it is drawn in:
                    // text, accent, muted, error.
                    for (chaum in listOf(Pair("Chữ thường của Mầm X", "text"), Pair("● Đang chạy lệnh", "accent"), Pair("chữ phụ · ", "muted"), Pair("lỗi: ví dụ", "error"))) {
                        Text(chaum.first, fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = mauHex(muc.mau[chaum.second]))
                    }
                }
            }
        }
    }
}

/** Màu hex #RRGGBB → Color; thiếu hoặc sai định dạng → xám. */
private fun mauHex(h: String?): Color {
    // Strips one leading "#" and parses the rest as base-16; a null input or any text that does
    // not parse returns gray straight away.
    val v = h?.removePrefix("#")?.toLongOrNull(16) ?: return Color.Gray
    // ORs in a full alpha byte so a six-digit value comes out opaque: "#1E2A3B" parses to 0x1E2A3B
    // and becomes 0xFF1E2A3B.
    return Color(0xFF000000L or v)
}
