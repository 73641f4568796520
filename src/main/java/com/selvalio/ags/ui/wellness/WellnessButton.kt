package com.selvalio.ags.ui.wellness

import android.content.SharedPreferences
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import kotlin.math.max

// Last value stored as sent for this sensor on the given day, or null if none was stored.
internal fun lastSent(webidNow: String, openDay: String, spHealth: SharedPreferences, src: HealthSource): Int? {
    val k = HealthSend.sentSensorKey(webidNow, src, openDay)
    // Checked first because getInt needs a default, so a stored 0 would otherwise look the same as
    // no value.
    return if (spHealth.contains(k)) spHealth.getInt(k, 0) else null
}

@Composable
fun PulseDot(size: Dp) {
    val t = rememberInfiniteTransition(label = "pulse")
    // Scale runs 0.55 to 1 over 750 ms, then back, so one full pulse takes 1.5 s.
    val pulse by t.animateFloat(
        initialValue = 0.55f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(750), RepeatMode.Reverse),
        label = "pulseScale"
    )
    Box(
        Modifier
            .size(size)
            .scale(pulse)
            .background(Color.Red, CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.9f), CircleShape)
    )
}

private fun walkChartStart(start: MutableState<Float>): Float = start.value

private fun setWalkChartStart(start: MutableState<Float>, value: Float) {
    start.value = value
}

private fun walkChartZoom(zoomF: MutableState<Float>): Float = zoomF.value

private fun setWalkChartZoom(zoomF: MutableState<Float>, value: Float) {
    zoomF.value = value
}

// Plots [visible] minutes of the [total]-minute span, starting at [start].
private fun DrawScope.drawWalkChart(
    visible: Float,
    total: Float,
    maxC: Float,
    orange: Color,
    walks: List<ActivityMath.Walk>,
    start: MutableState<Float>,
    green: Color,
) {
    val w = size.width; val h = size.height; val dayMin = visible
    val step = WalkChartMath.tickStepHours(dayMin)
    val paint = android.graphics.Paint().apply { color = 0xFF8E8E93.toInt(); textSize = 9.sp.toPx(); isAntiAlias = true }
    var t = 0
    // The half-minute slack keeps a tick that falls exactly on the span's end from being lost to
    // float rounding.
    while (t * 60f <= total + 0.5f) {      // hour ticks every [step] hours over the whole span, drawn where in view
        val x = WalkChartMath.xOf(t * 60f, start.value, dayMin, w)
        if (x in 0f..w) {
            drawLine(Color.White.copy(alpha = 0.10f), androidx.compose.ui.geometry.Offset(x, 0f), androidx.compose.ui.geometry.Offset(x, h - 12.sp.toPx()))
            drawContext.canvas.nativeCanvas.drawText(WalkChartMath.label(t), x + 2f, h - 2f, paint)
        }
        t += step
    }
    // 100 spm dashed reference line
    val plotH = h - 14.sp.toPx(); fun yOf(c: Float) = plotH - (c * plotH / maxC)
    drawLine(orange.copy(alpha = 0.6f), androidx.compose.ui.geometry.Offset(0f, yOf(100f)), androidx.compose.ui.geometry.Offset(w, yOf(100f)),
        strokeWidth = 1.dp.toPx(), pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())))
    walks.forEach { wk ->
        val cx = WalkChartMath.xOf(wk.start + wk.minutes / 2f, start.value, dayMin, w)   // centre of the walk in view
        // Width scales minutes to pixels, e.g. a 10-minute walk with 120 visible minutes on 600 px
        // is 50 px, but never narrower than 4 dp, so short walks stay visible.
        val bw = max(4.dp.toPx(), wk.minutes * w / dayMin); val bh = wk.cadence * plotH / maxC
        // Bars are drawn only when some part overlaps the visible width.
        if (cx + bw / 2 >= 0 && cx - bw / 2 <= w) drawRect(if (wk.brisk) orange else green, androidx.compose.ui.geometry.Offset(cx - bw / 2, plotH - bh),
            androidx.compose.ui.geometry.Size(bw, bh))
    }
}


// Horizontal stat row: coloured icon + single-line label, grey tabular-figure value at the end.
@Composable internal fun Row(title: String, tint: Color, icon: ImageVector, value: String) {
    // The Modifier argument and trailing lambda match only the Compose layout Row, not this
    // function.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
        Text(title, color = Color.White, fontSize = 16.sp, maxLines = 1, modifier = Modifier.weight(1f))
        // Tabular figures give every digit the same width, so values line up from row to row.
        Text(value, color = Color(0xFF8E8E93), fontSize = 16.sp, style = TextStyle(fontFeatureSettings = "tnum"))
    }
}
