/*
 * Shows a bottom sheet for choosing a font size, with a caption, a tap-and-drag slider drawn on a
 * Canvas between shrink and grow icons, and a save button. The sheet keeps no size of its own.
 * Each tap or drag calls onChange with a snapped size, and the knob moves only once the caller
 * passes that size back as value.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.ui.theme.DarkDialogBars

/** FontSizer: một slider cỡ chữ + nút Lưu cấu hình. Tap = nhảy tới đó; kéo trượt mượt. */
@Composable
fun SizerSheet(
    info: String, value: Float, min: Float, max: Float,
    onChange: (Float) -> Unit, onSave: () -> Unit, onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // half-way.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF1C1C1E).copy(alpha = 0.96f),
    ) {
        // Gets the same ARGB value as the container color, without its alpha change.
        DarkDialogBars(0xFF1C1C1E.toInt())
        Column(Modifier.fillMaxWidth().height(190.dp).padding(horizontal = 18.dp).padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Text(info, color = Color.White.copy(alpha = .35f), fontSize = 12.sp,
                fontFamily = FontFamily.Monospace)
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Default.TextDecrease, null, tint = Color.White.copy(alpha = .7f))
                FontSizeSlider(value, min, max, onChange, Modifier.weight(1f))
                Icon(Icons.Default.TextIncrease, null, tint = Color.White.copy(alpha = .7f))
            }
            Box(Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(listOf(
                    Color(0.55f, 0.95f, 0.60f), Color(0.18f, 0.72f, 0.35f)))).clickable { onSave() },
                contentAlignment = Alignment.Center) {
                Text("Lưu cấu hình", color = Color.Black, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun FontSizeSlider(
    value: Float, min: Float, max: Float, onChange: (Float) -> Unit, modifier: Modifier,
) {
    // Widens the range to at least 0.5 so the divisions by hi - min below never hit zero; min 12
    // with max 12 gives hi 12.5.
    val hi = maxOf(max, min + 0.5f)
    // Clamps the touch fraction to 0..1, maps it into min..hi and rounds to the nearest 0.1, so
    // with min 10 and hi 20 a fraction of 0.333 gives 13.33, rounded to 13.3.
    fun snap(frac: Float): Float = ((Math.round((frac.coerceIn(0f, 1f) * (hi - min) + min) / 0.1f) * 0.1f))
        .coerceIn(min, hi)
    Canvas(
        modifier.height(38.dp)
            .pointerInput(min, hi) { detectTapGestures { p -> onChange(snap(p.x / size.width)) } }
            .pointerInput(min, hi) {
                detectDragGestures(
                    onDragStart = { p -> onChange(snap(p.x / size.width)) },
                    onDrag = { ch, _ -> onChange(snap(ch.position.x / size.width)) },
                )
            }
    ) {
        val w = size.width; val cy = size.height / 2f
        // Clamped so the fill and knob stay on the track even when value lies outside the range.
        val frac = ((value - min) / (hi - min)).coerceIn(0f, 1f)
        // đường rãnh + thanh điền
        drawLine(Color.White.copy(alpha = .18f), Offset(0f, cy), Offset(w, cy), 5.dp.toPx(), cap = StrokeCap.Round)
        drawLine(Color(0xFF30D158), Offset(0f, cy), Offset(w * frac, cy), 5.dp.toPx(), cap = StrokeCap.Round)
        // vạch mốc mỗi 0.5
        var v = min
        // Ticks step by 0.5 from min, not from zero. The 0.001 slack keeps the end tick at hi
        // despite float drift, so min 12 and hi 14 draws ticks at 12, 12.5, 13, 13.5 and 14.
        while (v <= hi + 0.001f) {
            val x = (v - min) / (hi - min) * w
            drawLine(Color.White.copy(alpha = .35f), Offset(x, cy - 5.5.dp.toPx()), Offset(x, cy + 5.5.dp.toPx()), 1.5.dp.toPx())
            v += 0.5f
        }
        // knob tròn có bóng
        drawCircle(Color.Black.copy(alpha = .45f), 13.5.dp.toPx(), Offset(w * frac, cy + 1.dp.toPx()))
        // Painted over the darker circle drawn just before it 1 dp lower, so only that circle's
        // bottom edge shows, as a shadow.
        drawCircle(Color.White, 13.5.dp.toPx(), Offset(w * frac, cy))
    }
}
