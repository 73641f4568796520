/*
 * Draws a full-size overlay that fills the space the caller's modifier gives it. It has a tinted
 * Box, a Canvas inset by 8dp that draws a dashed rounded border, and one centered line of text.
 * The Canvas and the Text are both children of the same centered Box, so the text sits over the
 * middle of the border. It has no state or callbacks, so showing and hiding it is up to the
 * caller.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lớp phủ khi kéo file vào vùng chat: nền tối, viền nét đứt bo góc và chữ
 * "Thả vào đây để upload" căn giữa.
 */
@Composable
fun DropZoneOverlay(modifier: Modifier = Modifier) {
    // Density is read once here because the Text's font size needs fontScale outside any draw
    // scope. The Canvas lambda reuses it for its dp conversions.
    val density = LocalDensity.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xE61A6B33)),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
        ) {
            // The stroke is centered on the rectangle's edge, so half of the 4dp width spills into
            // the 8dp padding instead of being clipped.
            val stroke = with(density) { 4.dp.toPx() }
            val dash = with(density) { 14.dp.toPx() }
            val gap = with(density) { 10.dp.toPx() }
            // Phase 0 makes the pattern start with a full 14dp dash at the path's origin.
            val pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, gap), 0f)
            drawRoundRect(
                color = Color(0xFF4CAF50),
                cornerRadius = CornerRadius(28.dp.toPx()),
                style = Stroke(width = stroke, pathEffect = pathEffect),
            )
        }
        // Dividing by fontScale cancels the system multiplier: at fontScale 1.3 the size becomes
        // 30sp, which renders like 39sp at scale 1.0. The single line with an ellipsis keeps it
        // from wrapping on narrow widths.
        val textColor = Color.White.copy(alpha = 0.45f)
        // Cỡ chữ cố định, không phụ thuộc fontScale của hệ thống.
        Text(
            "Thả vào đây để upload",
            color = textColor,
            fontSize = (39f / density.fontScale).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
    }
}
