/*
 * Draws a compact lime "FREE" chip as one 24dp-high row: the label, the model name when the chip
 * is on, a shrunken switch, a gear button and an optional hint pill. The view holds no state of
 * its own. It reads `chip.bat` and `chip.nhanHienThi` and passes every tap to `onToggle` or
 * `onGear`, so the caller must supply a new `chip` for the switch to change. Each interactive or
 * optional part carries a test tag for UI tests.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.chat.AgsFreeChip

private val ChipLime = Color(0xFF9BE15D)     // chip FREE: xanh limonada
private val ChipSwitchOn = Color(0xFF1F6B2A)  // công tắc khi BẬT: xanh lá đậm

/** Chip FREE: nhãn, tên model (khi bật), công tắc, nút bánh răng và dòng báo nhỏ. */
@Composable
fun AgsFreeChipView(
    chip: AgsFreeChip,
    hint: String,
    onToggle: () -> Unit,
    onGear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the gear click uses this handle, so toggling gives no haptic feedback.
    val haptic = LocalHapticFeedback.current
    // The clip comes before the background so only the bottom-start corner is rounded. The padding
    // comes after the background so the lime fill also covers the 8dp side insets.
    Row(
        modifier = modifier
            .height(24.dp)
            .clip(RoundedCornerShape(bottomStart = 8.dp))
            .background(ChipLime)
            .padding(horizontal = 8.dp)
            .testTag("chip-ags-free"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(
            text = "FREE",
            color = Color.Black,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.4.sp,
        )
        // The model name shows only when the chip is on and the name is non-empty. It is capped at
        // 120dp and kept to one ellipsized line so a long name cannot push the switch and gear out
        // of the row.
        if (chip.bat && chip.nhanHienThi.isNotEmpty()) {
            Text(
                text = "· ${chip.nhanHienThi}",
                modifier = Modifier
                    .widthIn(max = 120.dp)
                    .testTag("nhan-tang-model-ags-free"),
                color = Color.Black,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The Box gives the scaled-down switch a fixed 34x24dp tap area. A tap on the Box and the
        // switch's own change callback both go to `onToggle`.
        Box(
            modifier = Modifier
                .size(34.dp, 24.dp)
                .clickable { onToggle() }
                .testTag("nut-gat-ags-free"),
            contentAlignment = Alignment.Center,
        ) {
            // `checked` only mirrors `chip.bat`, so the switch looks unchanged until the caller
            // recomposes with an updated chip. The 0.55 scale shrinks only the drawing, not the
            // measured size.
            Switch(
                checked = chip.bat,
                onCheckedChange = { onToggle() },
                modifier = Modifier.scale(0.55f),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = ChipSwitchOn,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color.Black.copy(alpha = 0.35f),
                    uncheckedBorderColor = Color.Transparent,
                ),
            )
        }
        // `defaultMinSize` keeps the gear's tap target at least 24dp even though the glyph is
        // smaller.
        Box(
            modifier = Modifier
                .defaultMinSize(24.dp, 24.dp)
                .clickable {
                    // The haptic feedback fires before `onGear` runs.
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onGear()
                }
                .testTag("nut-banh-rang-ags-free"),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "⚙", color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
        // An empty hint hides the dark pill entirely, so no empty background is drawn.
        if (hint.isNotEmpty()) {
            Text(
                text = hint,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(horizontal = 5.dp, vertical = 1.dp)
                    .testTag("dong-bao-nho-ags-free"),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
