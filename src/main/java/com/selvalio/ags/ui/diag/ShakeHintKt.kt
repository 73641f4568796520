/*
 * Shows a bottom banner that slides in and out with ShakeHint.asking, which xuLyLac sets after a
 * shake passes the gate and the count limit. Tapping the row calls dong, clearing asking and
 * triggering the slide-out.
 */
package com.selvalio.ags.ui.diag

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lớp gợi ý lắc trượt lên đáy màn khi [ShakeHint.asking]; chạm để đóng. Biến mất khi tắt. */
@Composable
fun ShakeHintBanner(modifier: Modifier = Modifier) {
    // Reading this snapshot-state property subscribes the composable, so it recomposes whenever
    // xuLyLac or dong changes asking.
    val shown = ShakeHint.asking
    // Offsets equal to the full content height start and end the banner just below its bottom
    // edge, so it slides up into view and back down.
    AnimatedVisibility(
        visible = shown,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { it }),
        exit = slideOutVertically(targetOffsetY = { it }),
    ) {
        // clickable precedes padding, so the padded gradient area is part of the tap target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { ShakeHint.dong() }
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF0F766E), Color(0xFF134E4A))),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("🛠", fontSize = 16.sp)
            // weight(1f) gives the text column the leftover width, pushing the trailing label to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "Lắc máy để xem chẩn đoán",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    "bản debug · ống log + cấu hình app tự gọi token",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                )
            }
            // This label has no handler of its own; tapping it closes the banner only through the
            // row's clickable.
            Text(
                "đã rõ",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
