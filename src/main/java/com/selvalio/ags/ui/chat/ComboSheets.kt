/*
 * Shows two modal bottom sheets that turn key taps into raw byte sequences and hand them to caller
 * callbacks. ComboKeySheet draws the fixed COMBOS presets as KeyCap tiles. Each tap goes to
 * onPaste, onKeepRaw or onRaw depending on the entry's flags, and only onKeepRaw leaves the sheet
 * open. Its last button sets the local `full` flag, which composes ComboKeyboardSheet on top with
 * onKeepRaw as its onSend. Closing that sheet only clears the flag. ComboKeyboardSheet keeps four
 * modifier toggles, asks ComboCode to build each key's sequence from them, and reports the result
 * in a status line.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars

// MARK: - Tổ hợp phím & bàn phím tổ hợp.

private val COMBOS = listOf(
    Combo("Home", "về đầu dòng", byteArrayOf(0x1B, 91, 72)),
    Combo("End", "ra cuối dòng", byteArrayOf(0x1B, 91, 70)),
    Combo("Ctrl ←", "lùi một chữ", byteArrayOf(0x1B, 91, 49, 59, 53, 68), keep = true),
    Combo("Ctrl →", "tiến một chữ", byteArrayOf(0x1B, 91, 49, 59, 53, 67), keep = true),
    Combo("Ctrl+P", "Ctrl + P", byteArrayOf(16), keep = true),
    Combo("Ctrl+O", "Ctrl + O", byteArrayOf(15), keep = true),
    Combo("Ctrl+End", "cuối dòng (Ctrl)", byteArrayOf(0x1B, 91, 49, 59, 53, 70)),
    Combo("Space", "gõ dấu cách", byteArrayOf(32), keep = true),
    Combo("Clear", "xoá sạch ô gõ", byteArrayOf(21, 11)),
)

/** Nút bấm — co lại khi nhấn, rung khẽ khi chạm, nền xanh nếu accent. */
@Composable
private fun KeyCap(
    accent: Boolean,
    modifier: Modifier,
    minH: Dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // One interaction source is shared by the clickable and collectIsPressedAsState, so the
    // pressed state that drives the scale and colour is the same press the click sees.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val haptic = LocalHapticFeedback.current
    // Springs to 0.86 while pressed and back to 1 on release; a damping ratio of 0.5 is below 1,
    // so the cap overshoots slightly on the way back.
    val sc by animateFloatAsState(
        targetValue = if (pressed) 0.86f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessMedium),
        label = "cap",
    )
    // Non-accent caps are white at alpha 0.12, rising to 0.42 while pressed; accent caps are green
    // at alpha 0.85, becoming opaque while pressed.
    val bg = when {
        !accent -> Color.White.copy(alpha = if (pressed) 0.42f else 0.12f)
        pressed -> Color(0xFF30D158)
        else -> Color(0xFF30D158).copy(alpha = 0.85f)
    }
    // Scale comes before clip and background, so the whole drawn cap shrinks. Scaling does not
    // change the layout size, so neighbouring caps do not move during a press.
    Box(
        modifier = modifier
            .scale(sc)
            .heightIn(min = minH)
            .clip(RoundedCornerShape(7.dp))
            .background(bg)
            .clickable(interactionSource = src, indication = null) {
                // The haptic fires before onClick, so it still runs when onClick dismisses the
                // sheet.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Lưới phím tổ hợp 3 cột trong bottom sheet. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ComboKeySheet(
    onRaw: (ByteArray) -> Unit,
    onKeepRaw: (ByteArray) -> Unit,
    onPaste: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered state, so `full` survives recomposition but is lost when ComboKeySheet leaves
    // composition.
    var full by remember { mutableStateOf(false) }
    // Skipping the partial state makes the sheet open straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheet,
        containerColor = Color(0xFF1C1C1E).copy(alpha = 0.97f),
    ) {
        // The Long colour literal is above Int range; toInt() keeps the low 32 bits, which are the
        // same ARGB bits used for the container colour.
        DarkDialogBars(0xFF1C1C1E.toInt())
        // The 420 dp minimum height keeps the sheet from collapsing to the grid's natural height.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 420.dp).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Phím tổ hợp", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Lưới 3 cột; các ô chia đều chiều ngang.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                maxItemsInEachRow = 3,
            ) {
                // With the 9 entries in COMBOS, (3 - 9 % 3) % 3 gives 0 filler boxes. A list of 10
                // would get (3 - 1) % 3 = 2 fillers, so the last row's single key still takes a
                // third of the width.
                COMBOS.forEach { c ->
                    KeyCap(
                        accent = c.keep, modifier = Modifier.weight(1f).width(96.dp), minH = 50.dp,
                        onClick = {
                            when {
                                // Branch order matters: a paste entry never sends bytes, and it
                                // closes the sheet after onPaste.
                                c.paste -> { onPaste(); onDismiss() }
                                // Keep entries send their bytes and leave the sheet open, so they
                                // can be tapped repeatedly.
                                c.keep && c.bytes != null -> onKeepRaw(c.bytes)
                                // Any other entry with bytes sends once and closes. An entry with
                                // null bytes and neither flag set does nothing.
                                c.bytes != null -> { onRaw(c.bytes); onDismiss() }
                            }
                        },
                    ) {
                        Column(
                            modifier = Modifier.padding(vertical = 4.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Keep entries sit on the green accent background, so their text
                            // switches to black to stay readable.
                            Text(c.label, color = if (c.keep) Color.Black else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                            Text(c.hint, color = if (c.keep) Color.Black.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
                        }
                    }
                }
                // Lấp chỗ trống để hàng cuối vẫn chia đều 3 cột.
                repeat((3 - COMBOS.size % 3) % 3) { Box(Modifier.weight(1f).width(96.dp)) }
            }
            // Mở bàn phím tổ hợp đầy đủ (modifier + F-keys + mũi tên).
            KeyCap(accent = true, modifier = Modifier.fillMaxWidth(), minH = 46.dp, onClick = { full = true }) {
                // This button only sets `full`. The grid sheet stays composed under the full
                // keyboard sheet.
                Text("Bàn phím tổ hợp…", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // Sheet tổ hợp đầy đủ mở từ nút cuối; gửi qua `onKeepRaw`, không đóng sheet lưới.
    if (full) ComboKeyboardSheet(onSend = onKeepRaw, onDismiss = { full = false })
}

/** Bàn phím tổ hợp đầy đủ: 4 modifier + các nhóm phím; mã tổ hợp dựng bằng [ComboCode] và gửi qua [onSend].
 * Các hàng phím dùng [FlowRow] (căn trái). */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ComboKeyboardSheet(
    onSend: (ByteArray) -> Unit,
    onDismiss: () -> Unit,
) {
    // The four flags persist across key taps because press never clears them. A modifier stays
    // latched until its toggle is tapped again.
    var ctrl by remember { mutableStateOf(false) }
    var alt by remember { mutableStateOf(false) }
    var shift by remember { mutableStateOf(false) }
    var meta by remember { mutableStateOf(false) }
    // An empty string hides the status line at the bottom of the sheet.
    var sentLine by remember { mutableStateOf("") }
    val haptic = LocalHapticFeedback.current

    // Reads the modifier state at the moment of the tap, so each key uses whatever toggles are
    // currently on.
    fun press(k: String) {
        val code = ComboCode.build(k, ctrl, alt, shift, meta)
        // An empty build result counts as an unbuildable combination. A long-press haptic and a
        // message replace the send.
        if (code.isEmpty()) {
            sentLine = "Không dựng được tổ hợp này."; haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        } else {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // The status label is built from the same key and modifier arguments as the sent
            // bytes, so the two always describe the same combination.
            onSend(code.toByteArray()); sentLine = "Đã gửi: ${ComboCode.label(k, ctrl, alt, shift, meta)}"
        }
    }

    // Each Triple holds a group title, the key names passed unchanged to ComboCode, and the
    // minimum cell width in dp. Letters and digits use a narrower 40.
    val groups = listOf(
        Triple("Di chuyển", listOf("left", "up", "down", "right", "home", "end", "pageup", "pagedown"), 46),
        Triple("Sửa & thoát", listOf("enter", "tab", "escape", "space", "backspace", "insert", "delete"), 46),
        Triple("Phím F", (1..12).map { "f$it" }, 46),
        Triple("Chữ & số", ('a'..'z').map { it.toString() } + (0..9).map { it.toString() }, 40),
    )
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // This container is opaque, unlike the 0.97 alpha of the grid sheet it opens over.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet, containerColor = Color(0xFF1C1C1E)) {
        DarkDialogBars(0xFF1C1C1E.toInt())
        // Khung: thanh tiêu đề (Đóng) + nội dung cuộn.
        Column(modifier = Modifier.fillMaxWidth()) {
            // The header sits outside the scrolling column, so the close icon stays reachable
            // while the key groups scroll.
            Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.TopStart) {
                Text("Tổ hợp phím", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
                // The icon calls onDismiss directly. From ComboKeySheet, that only resets `full`.
                Icon(
                    imageVector = Icons.Default.Close, contentDescription = "Đóng", tint = Color.White,
                    modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp).size(22.dp).clickable(onClick = onDismiss),
                )
            }
            // Only this inner column scrolls. The key groups are taller than the sheet on smaller
            // screens.
            Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Bốn phím modifier bật/tắt.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The index maps each name to a flag. The order Ctrl, Alt, Shift, ⌘ must match
                // both `when` blocks, or a toggle would flip the wrong flag.
                listOf("Ctrl", "Alt", "Shift", "⌘").forEachIndexed { i, name ->
                    val on = when (i) { 0 -> ctrl; 1 -> alt; 2 -> shift; else -> meta }
                    // weight(1f) splits the row evenly among the four toggles. A toggle that is on
                    // turns blue with black text.
                    Box(
                        modifier = Modifier
                            .weight(1f).height(34.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (on) AgsColors.blue else Color.White.copy(alpha = 0.12f))
                            .clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                // Toggling only changes state and sends nothing. The combination
                                // is sent when a key in a group is tapped.
                                when (i) { 0 -> ctrl = !ctrl; 1 -> alt = !alt; 2 -> shift = !shift; else -> meta = !meta }
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text(name, color = if (on) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
            groups.forEach { (title, keys, w) ->
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(title, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
                    // FlowRow căn trái, không kéo dãn ô.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // widthIn sets a minimum width rather than a fixed one, so longer display
                        // names widen their cell instead of being cut off.
                        keys.forEach { k ->
                            Box(
                                modifier = Modifier
                                    .widthIn(min = w.dp).height(34.dp)
                                    .clip(RoundedCornerShape(7.dp))
                                    .background(Color.White.copy(alpha = 0.12f))
                                    .clickable { press(k) }
                                    .padding(horizontal = 6.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The cell shows ComboCode's display name, while the raw key name
                                // is what goes to press.
                                Text(
                                    ComboCode.displayName(k), color = Color.White, fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
                                    textAlign = TextAlign.Center, maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
            // Shows the most recent success or failure message; each tap replaces it.
            if (sentLine.isNotEmpty()) Text(sentLine, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
            }
        }
    }
}
