/*
 * Builds the Compose pieces of a wellness panel: a pulsing dot, a stat row, a section title and a
 * walking-cadence bar chart that pinch-zooms and drag-scrolls, plus helpers that page days, open a
 * day's web page, read per-sensor sent values and upload a day's health data. State lives in
 * MutableState objects owned by the caller and passed in, so these helpers change the panel by
 * writing to them. The upload checks consent first and runs network work on the IO dispatcher.
 * WalkChart keeps zoom and scroll state and hands them to drawWalkChart for each frame.
 */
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
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Last value stored as sent for this sensor on the given day, or null if none was stored.
internal fun lastSent(webidNow: String, openDay: String, spHealth: SharedPreferences, src: HealthSource): Int? {
    // The key combines web id, source and day; contains() is checked first so a stored 0 is told
    // apart from no entry.
    val k = HealthSend.sentSensorKey(webidNow, src, openDay)
    return if (spHealth.contains(k)) spHealth.getInt(k, 0) else null
}

@Composable
fun PulseDot(size: Dp) {
    // The scale runs from 0.55 to 1 over 750 ms and then reverses, so one grow-and-shrink cycle
    // takes 1.5 s.
    val t = rememberInfiniteTransition(label = "pulse")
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
    val w = size.width; val h = size.height
    val step = WalkChartMath.tickStepHours(visible)
    // A native Paint is needed because the hour labels go straight to the platform canvas.
    val paint = android.graphics.Paint().apply { color = 0xFF8E8E93.toInt(); textSize = 9.sp.toPx(); isAntiAlias = true }
    var t = 0
    while (t * 60f <= total + 0.5f) {      // hour ticks every [step] hours over the whole span, drawn where in view
        // xOf maps a minute of the day to a pixel, given the first visible minute and the visible
        // width in minutes.
        val x = WalkChartMath.xOf(t * 60f, start.value, visible, w)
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
        val cx = WalkChartMath.xOf(wk.start + wk.minutes / 2f, start.value, visible, w)   // centre of the walk in view
        // Width scales as minutes times pixels per visible minute, so 10 minutes with 120 visible
        // on 600 px gives 50 px, with a 4 dp floor so short walks stay visible.
        val bw = max(4.dp.toPx(), wk.minutes * w / visible); val bh = wk.cadence * plotH / maxC
        // A bar is skipped only when it lies wholly off screen; brisk walks are orange and the
        // rest green.
        if (cx + bw / 2 >= 0 && cx - bw / 2 <= w) drawRect(if (wk.brisk) orange else green, androidx.compose.ui.geometry.Offset(cx - bw / 2, plotH - bh),
            androidx.compose.ui.geometry.Size(bw, bh))
    }
}


// Horizontal stat row: coloured icon + single-line label, grey tabular-figure value at the end.
@Composable internal fun Row(title: String, tint: Color, icon: ImageVector, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
        // weight(1f) lets the title take the spare width, so the value stays at the row's end.
        Text(title, color = Color.White, fontSize = 16.sp, maxLines = 1, modifier = Modifier.weight(1f))
        // Tabular figures give every digit the same width, so values line up from row to row.
        Text(value, color = Color(0xFF8E8E93), fontSize = 16.sp, style = TextStyle(fontFeatureSettings = "tnum"))
    }
}

private fun dismissSheet(disableScope: CoroutineScope, onDismiss: () -> Unit) {
    // onDismiss runs inside a coroutine on the given scope, so it runs after this call returns.
    disableScope.launch { onDismiss() }
}

private fun openKhoe(ctx: Context, viewDay: MutableState<String>) {
    // Any failure while starting the activity, such as having no app to view the link, is
    // swallowed.
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HealthSend.khoeUrl(viewDay.value))))
    }
}

internal fun nextDay(openDay: String, viewDay: MutableState<String>) {
    // viewDay changes only when dayAfter gives a day; a null result leaves it unchanged.
    HealthSend.dayAfter(viewDay.value, openDay)?.let { viewDay.value = it }
}

internal fun selectPanel(s: HealthSource, panel: MutableState<HealthSource?>) {
    panel.value = s
}

/** Sends the viewed day's data (through [HealthCloud.sendBoth]) once consent has been given. */
internal fun sendHealthData(
    disableScope: CoroutineScope, consent: MutableState<Boolean>, askConsent: MutableState<Boolean>,
    sending: MutableState<Boolean>, ctx: Context, session: AGSSession, hostDeviceId: String,
    replyTick: MutableIntState, webid: String, viewDay: MutableState<String>,
    sentFlash: MutableState<Boolean>, rankInfo: MutableState<String>, note: MutableState<String>,
) {
    // Ask for consent before anything is sent.
    if (!consent.value) { askConsent.value = true; return }
    // Set before the launch so the busy state shows at once.
    sending.value = true
    disableScope.launch {
        // The day is read once at launch, so paging viewDay during the upload does not change what
        // is sent.
        val day = viewDay.value
        val cloud = HealthCloud(ctx, session)
        // Any exception from the upload becomes a failed outcome that carries its message as the
        // error line.
        val out = withContext(Dispatchers.IO) {
            runCatching { cloud.sendBoth(day, hostDeviceId, webid) }
                .getOrElse { HealthSend.SendOutcome(false, emptyList(), it.message) }
        }
        // Every branch clears sending, so the send control never stays busy after a failure or an
        // empty day.
        if (out.sent.isEmpty() && out.errorLine == null) {
            // Nothing sent and no error means the day had nothing to upload.
            sending.value = false; note.value = "Chưa có dữ liệu để nạp"
        } else if (out.allOk) {
            // The rank is fetched only after a full success; a null rank clears the rank text.
            val rank = withContext(Dispatchers.IO) { cloud.fetchRank(day)?.rank }
            rankInfo.value = rank?.let { "Hạng $it" } ?: ""
            replyTick.intValue++    // host speaks the reply
            sentFlash.value = true
            sending.value = false; note.value = ""
        } else { sending.value = false; note.value = out.errorLine ?: "Nạp chưa xác nhận — thử lại" }
    }
}

@Composable
internal fun SectionTitle(t: String) {
    Text(
        t.uppercase(), color = Color(0xFF8E8E93), fontSize = 13.sp,
        modifier = Modifier.padding(top = 10.dp),
    )
}

/** Walking cadence chart; pinch to zoom, drag to scroll. */
@Composable
internal fun WalkChart(walks: List<ActivityMath.Walk>) {
    // The ceiling is at least 130 so the 100 spm line always fits; a top cadence of 140 gives 150.
    val maxC = maxOf(130, (walks.maxOfOrNull { it.cadence } ?: 0) + 10).toFloat()
    val green = Color(0xFF30D158)
    val orange = Color(0xFFFF9F0A)
    // The span ends at the current minute of the day.
    val total = WalkChartMath.total(MinuteLog.minuteOf(System.currentTimeMillis()))
    var zoomF by remember { mutableStateOf(1f) }
    val startState = remember { mutableStateOf(0f) }
    var start by startState
    // Zoom divides the span, and the result is clamped, so zoom 2 over 600 minutes shows 300.
    val visible = WalkChartMath.clampVisible(total / zoomF, total)
    Column {
        Canvas(
            Modifier.fillMaxWidth().size(300.dp, 190.dp).padding(vertical = 6.dp)
                .pointerInput(total) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets a gesture start even when another handler
                        // has already consumed the press.
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // The span is taken before the zoom changes, so the pan is converted
                            // at the scale the finger moved under.
                            val span = WalkChartMath.clampVisible(total / zoomF, total)
                            // Zoom is worked back from the clamped width, so it stays within the
                            // clamp's limits.
                            zoomF = total / WalkChartMath.clampVisible(total / (zoomF * event.calculateZoom()), total)
                            // Dragging right moves the window to earlier minutes; pixels become
                            // minutes through span over width, with width at least 1, and start is
                            // kept between 0 and total minus the visible width.
                            start = (start - event.calculatePan().x * span / size.width.coerceAtLeast(1).toFloat())
                                .coerceIn(0f, (total - WalkChartMath.clampVisible(total / zoomF, total)).coerceAtLeast(0f))
                            // Consuming every change keeps parent scrollers from also acting on
                            // the gesture.
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                    }
                },
        ) {
            // The state object, not its value, is passed, so drawing reads the latest start.
            drawWalkChart(visible, total, maxC, orange, walks, startState, green)
        }
        Text(
            "bước/phút", color = Color(0xFF8E8E93), fontSize = 11.sp,
        )
    }
}
