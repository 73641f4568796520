/*
 * Runs an eye-rest reminder in Compose. EyeRestHost adds up foreground wall-clock time and, once a
 * work cycle is used up, covers the screen with a countdown overlay. EyeRestSettingsRow edits the
 * on/off switch, the work minutes and the rest seconds stored in EyeRestPrefs. The host is driven
 * by one timestamp, endsAt: zero means no rest, and a positive value is the rest's end in epoch
 * milliseconds. A first effect ticks each second while the lifecycle is STARTED and sets endsAt; a
 * second effect, keyed on whether endsAt is nonzero, ticks the countdown, logs an eye_rest event
 * to HealthEventLog and clears endsAt.
 */
package com.selvalio.ags.ui.wellness

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * Host nghỉ mắt: đếm thời gian mở app (wall-clock, chỉ khi app hiện), hết chu kỳ làm thì
 * che màn hình và đếm ngược thời gian nghỉ.
 */
@Composable
fun EyeRestHost(forceShowForShot: Boolean = false, shotLeftSec: Int? = null) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var workedSec by remember { mutableStateOf(0.0) }

    // In screenshot mode the overlay starts already open, using shotLeftSec or else the saved rest
    // length, at least 1 s; e.g. 90 gives an end 90 000 ms from now. remember keeps only the first
    // value, so later recompositions don't move the end.
    val initialEnd = if (forceShowForShot) {
        System.currentTimeMillis() + (shotLeftSec ?: EyeRestPrefs.restSec(ctx)).coerceAtLeast(1) * 1000L
    } else 0L
    var endsAt by remember { mutableLongStateOf(initialEnd) }
    // nowMs is refreshed only by the countdown effect and feeds the remaining-seconds text.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val showing = endsAt > 0L

    // Đọc version của hồ sơ: bật/tắt nhắc ở Cấu hình thì vẽ lại ngay, [effective] theo kịp.
    HealthProfile.version
    // Both the health toggle and the eye-rest toggle must be on. Turning either off restarts the
    // effect below, which clears any rest in progress.
    val effective = healthOn(ctx) && EyeRestPrefs.enabled(ctx)

    // Đếm wall-clock khi app foreground.
    LaunchedEffect(effective, forceShowForShot) {
        // Screenshot mode leaves endsAt untouched and counts no work time.
        if (forceShowForShot) return@LaunchedEffect
        if (!effective) { endsAt = 0L; workedSec = 0.0; EyeRestState.workedMinutes = 0; return@LaunchedEffect }
        // stamp lives outside repeatOnLifecycle, so after the app returns from the background the
        // first delta spans the hidden gap, capped at 35 s by the clamp below.
        var stamp = 0L
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                delay(1000)
                val now = System.currentTimeMillis()
                // The first tick only sets the baseline and counts nothing.
                if (stamp == 0L) { stamp = now; continue }
                // A clock set back counts 0, and a long stall counts at most 35 s; e.g. a
                // 10-minute jump adds only 35 s.
                val delta = ((now - stamp) / 1000.0).coerceIn(0.0, 35.0)
                stamp = now
                workedSec += delta
                // Chu kỳ như đã chọn ở Cấu hình: khoá là phần mười phút (5 → 30 giây); mặc định / 1 giờ theo workMin.
                val workSec = HealthProfile.eyeIntervalMin(ctx).takeIf { it in 1..98 }?.let { it * 6.0 } ?: (EyeRestPrefs.workMin(ctx) * 60.0)
                // Floor of the worked minutes, e.g. 150 s gives 2.
                EyeRestState.workedMinutes = (workedSec / 60.0).toInt()
                // The endsAt check stops a running rest from being restarted. workedSec keeps
                // growing during a rest and is zeroed when the rest ends.
                if (workedSec >= workSec && endsAt == 0L) {
                    endsAt = now + EyeRestPrefs.restSec(ctx) * 1000L
                    workedSec = 0.0
                    EyeRestState.workedMinutes = 0
                }
            }
        }
    }

    // Nghỉ xong: log khoảng nghỉ, reset vòng.
    LaunchedEffect(showing) {
        // Changing the key cancels this coroutine, so when Tắt ngay sets endsAt to 0 the loop
        // stops and only the button's own log entry is written.
        val startedAt = if (showing) System.currentTimeMillis() else 0L
        // plannedEnd is captured once, and the logged interval runs to it, at least 1 s after
        // startedAt.
        val plannedEnd = endsAt
        while (showing) {
            // Refreshing nowMs each second recomposes the overlay's countdown.
            nowMs = System.currentTimeMillis()
            if (nowMs >= endsAt) {
                if (startedAt > 0L) {
                    val day = HealthMath.dayKey(startedAt)
                    HealthEventLog.append(ctx, day, "eye_rest", startedAt, plannedEnd.coerceAtLeast(startedAt + 1000))
                }
                endsAt = 0L; workedSec = 0.0; EyeRestState.workedMinutes = 0
                break
            }
            delay(1000)
        }
    }

    // Ẩn bàn phím khi đang nghỉ; chặn nút back.
    val keyboard = LocalSoftwareKeyboardController.current
    LaunchedEffect(showing) { if (showing) keyboard?.hide() }
    // The empty handler consumes back presses, but only while the overlay shows.
    BackHandler(enabled = showing) { }

    AnimatedVisibility(showing, enter = fadeIn(), exit = fadeOut()) {
        // Rounds up: 1 500 ms left shows 2, 1 ms shows 1, and 0 or negative shows 0.
        val remain = ((endsAt - nowMs + 999) / 1000).toInt().coerceAtLeast(0)
        // The endless pointer reader makes the full-screen box a pointer target, so touches land
        // on it instead of on the content below.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.94f))
                .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
            contentAlignment = Alignment.Center
        ) {
            Column(modifier = Modifier.padding(30.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(22.dp)) {
                Icon(Icons.Default.VisibilityOff, contentDescription = null, modifier = Modifier.size(54.dp), tint = Color(0xFF64D2FF))
                Text("Nghỉ mắt một chút", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // tnum selects tabular digits, so the countdown keeps a steady width as the
                // numbers change.
                Text(EyeRestMath.clock(remain), color = Color.White, fontSize = 72.sp, fontWeight = FontWeight.ExtraBold, style = TextStyle(fontFeatureSettings = "tnum"))
                Text("Rời mắt khỏi màn hình, nhìn ra xa một chút nhé.", color = Color(0x99EBEBF5), fontSize = 16.sp, textAlign = TextAlign.Center)
                Text(
                    "Tắt ngay",
                    color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(CircleShape)
                        .border(1.dp, Color.White.copy(alpha = 0.5f), CircleShape)
                        .clickable {
                            val now = System.currentTimeMillis()
                            // The rest start is rebuilt from endsAt and the current rest length;
                            // e.g. a 60 s rest with 20 s left started 40 s ago. It is capped at
                            // now so the interval never runs backwards.
                            val start = (endsAt - EyeRestPrefs.restSec(ctx) * 1000L).coerceAtMost(now)
                            if (endsAt > 0L) HealthEventLog.append(ctx, HealthMath.dayKey(now), "eye_rest", start, now)
                            // Clearing endsAt hides the overlay and cancels the countdown effect.
                            endsAt = 0L; workedSec = 0.0; EyeRestState.workedMinutes = 0
                        }
                        .padding(horizontal = 28.dp, vertical = 12.dp)
                )
            }
        }
    }
}

/** Dòng cài đặt — bật/tắt + chỉnh chu kỳ làm/nghỉ bằng nút −/+. */
@Composable
fun EyeRestSettingsRow() {
    val ctx = LocalContext.current
    // Local state is seeded once from EyeRestPrefs, and each change is written straight back, so
    // the row shows what was saved.
    var on by remember { mutableStateOf(EyeRestPrefs.enabled(ctx)) }
    var work by remember { mutableIntStateOf(EyeRestPrefs.workMin(ctx)) }
    var rest by remember { mutableIntStateOf(EyeRestPrefs.restSec(ctx)) }
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Nhắc nghỉ mắt", modifier = Modifier.weight(1f))
            Switch(checked = on, onCheckedChange = { on = it; EyeRestPrefs.setEnabled(ctx, it) })
        }
        // Chu kỳ làm: bước 5 phút, trong khoảng 5..600.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Làm ${work} phút", modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
            ) {
                // Minus floors at 5 minutes, e.g. 5 stays 5 and 10 becomes 5.
                Text(
                    "−",
                    modifier = Modifier
                        .clickable { work = (work - 5).coerceAtLeast(5); EyeRestPrefs.setWorkMin(ctx, work) }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 18.sp
                )
                Box(Modifier.width(1.dp).height(28.dp).background(Color.White.copy(alpha = 0.22f)))
                Text(
                    "+",
                    modifier = Modifier
                        .clickable { work = (work + 5).coerceAtMost(600); EyeRestPrefs.setWorkMin(ctx, work) }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 18.sp
                )
            }
        }
        // Thời gian nghỉ: bước 30 giây, trong khoảng 30..3600.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(EyeRestPrefs.restLabel(rest), modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
            ) {
                // A stored value off the 30-second grid snaps back to it only at the floor, e.g.
                // 45 becomes 15, which is then raised to 30.
                Text(
                    "−",
                    modifier = Modifier
                        .clickable { rest = (rest - 30).coerceAtLeast(30); EyeRestPrefs.setRestSec(ctx, rest) }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 18.sp
                )
                Box(Modifier.width(1.dp).height(28.dp).background(Color.White.copy(alpha = 0.22f)))
                // Plus caps at one hour, e.g. 3600 stays 3600.
                Text(
                    "+",
                    modifier = Modifier
                        .clickable { rest = (rest + 30).coerceAtMost(3600); EyeRestPrefs.setRestSec(ctx, rest) }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = Color.White, fontSize = 18.sp
                )
            }
        }
    }
}
