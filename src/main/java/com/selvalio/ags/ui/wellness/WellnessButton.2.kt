package com.selvalio.ags.ui.wellness

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun dismissSheet(disableScope: CoroutineScope, onDismiss: () -> Unit) {
    disableScope.launch { onDismiss() }
}

private fun openKhoe(ctx: Context, viewDay: MutableState<String>) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(HealthSend.khoeUrl(viewDay.value))))
    }
}

internal fun nextDay(openDay: String, viewDay: MutableState<String>) {
    // A null from dayAfter leaves the viewed day unchanged.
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
    sending.value = true
    disableScope.launch {
        // The day is read once at launch, so paging viewDay during the upload does not change what
        // is sent.
        val day = viewDay.value
        val cloud = HealthCloud(ctx, session)
        val out = withContext(Dispatchers.IO) {
            runCatching { cloud.sendBoth(day, hostDeviceId, webid) }
                .getOrElse { HealthSend.SendOutcome(false, emptyList(), it.message) }
        }
        // Every branch clears sending, so the send control never stays busy after a failure or an
        // empty day.
        if (out.sent.isEmpty() && out.errorLine == null) {
            sending.value = false; note.value = "Chưa có dữ liệu để nạp"
        } else if (out.allOk) {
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
    // The y-axis top is at least 130, or the highest cadence plus 10. Example: a peak of 150 gives
    // 160.
    val maxC = maxOf(130, (walks.maxOfOrNull { it.cadence } ?: 0) + 10).toFloat()
    val green = Color(0xFF30D158)
    val orange = Color(0xFFFF9F0A)
    val total = WalkChartMath.total(MinuteLog.minuteOf(System.currentTimeMillis()))
    var zoomF by remember { mutableStateOf(1f) }
    val startState = remember { mutableStateOf(0f) }
    var start by startState
    val visible = WalkChartMath.clampVisible(total / zoomF, total)
    Column {
        Canvas(
            Modifier.fillMaxWidth().size(300.dp, 190.dp).padding(vertical = 6.dp)
                .pointerInput(total) {
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // The span is taken before this event's zoom is applied, so the pan is
                            // converted with the scale in use during the drag. Example: total 600,
                            // zoomF 2 gives a span of 300. A 30 px drag on a 300 px canvas moves
                            // start by 30.
                            val span = WalkChartMath.clampVisible(total / zoomF, total)
                            zoomF *= event.calculateZoom()
                            // coerceAtLeast(1) prevents a division by zero while the canvas has no
                            // width yet.
                            start -= event.calculatePan().x * span / size.width.coerceAtLeast(1).toFloat()
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                    }
                },
        ) {
            drawWalkChart(visible, total, maxC, orange, walks, startState, green)
        }
        Text(
            "bước/phút", color = Color(0xFF8E8E93), fontSize = 11.sp,
        )
    }
}
