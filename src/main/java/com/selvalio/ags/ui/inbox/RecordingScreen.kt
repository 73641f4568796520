/*
 * Shows a recording screen that drives an InboxRecorder and mirrors its phase, elapsed time,
 * levels, error and status text into Compose state. After every recorder call, sync() copies those
 * values in. A phase-keyed LaunchedEffect polls the recorder every 100 ms while it is Recording or
 * Paused. The main button either starts recording, asking for the microphone permission first if
 * needed, or stops it. On stop, the file is imported through AgsInbox and the result goes to
 * onSaved. In debug builds, two intent extras can fake a running recording or skip straight to a
 * test item.
 */
package com.selvalio.ags.ui.inbox

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.data.AgsInbox
import kotlinx.coroutines.delay

/**
 * Recording screen: timer + waveform, status line, pause/resume + stop;
 * on stop the recording is imported into the inbox and [onSaved] is called (null when the import failed).
 */
@Suppress("AssignedValueIsNeverRead") // mutableState .value read by the UI renders
@Composable
fun RecordingScreen(
    onClose: () -> Unit,
    onSaved: (AgsInbox.Item?) -> Unit,
) {
    // This call runs on every recomposition of the screen, not only the first.
    val ctx = LocalContext.current
    AgsInbox.ensure(ctx)
    // remember keeps a single recorder across recompositions, and it is built from the application
    // context rather than the activity.
    val recorder = remember { InboxRecorder(ctx.applicationContext) }

    // Mirror recorder state into Compose state for rendering.
    var phase by remember { mutableStateOf(recorder.phase) }
    var elapsed by remember { mutableStateOf(0L) }
    var levels by remember { mutableStateOf<List<Float>>(emptyList()) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // The counter's value is never used; the bare read at the end of the Column subscribes the
    // screen to it, so every poll step recomposes.
    var tick by remember { mutableIntStateOf(0) }
    var statusText by remember { mutableStateOf(recorder.statusText()) }

    // Copies all five mirrored values from the recorder, so it must follow any recorder call that
    // changes state, or the UI keeps stale values. Because errorText is overwritten here, a
    // locally set error lasts only until the next sync.
    fun sync() {
        phase = recorder.phase
        elapsed = recorder.elapsedMs
        levels = recorder.levels
        errorText = recorder.errorText
        statusText = recorder.statusText()
    }

    // Debug hook: the `ags.debug.inboxRecRunning` intent boolean seeds a fake
    // timer/waveform (no mic) for the Recording state.
    LaunchedEffect(Unit) {
        // Release builds skip the hook entirely.
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        val act = ctx as? Activity
        // The "== true" comparison turns a missing activity or intent into false.
        val run = act?.intent?.getBooleanExtra("ags.debug.inboxRecRunning", false) == true
        if (run) {
            statusText = "Đang ghi…"
            phase = InboxRecorder.Phase.Recording
            elapsed = 12_000
            // Forty levels cycle through 0, 1/7 … 6/7, so the 60-bar waveform draws them
            // right-aligned in its last 40 slots.
            levels = List(40) { (it % 7) / 7f }
        }
    }

    // Poll the recorder every 100 ms while recording or paused.
    LaunchedEffect(phase) {
        // The key is phase, so setting phase restarts this effect. The loop re-reads phase each
        // pass and ends once sync moves it out of Recording or Paused.
        while (phase == com.selvalio.ags.ui.inbox.InboxRecorder.Phase.Recording ||
            phase == com.selvalio.ags.ui.inbox.InboxRecorder.Phase.Paused
        ) {
            // The wait comes before each tick, so the first refresh arrives 100 ms after entering
            // the phase, about ten per second after that.
            delay(100)
            recorder.tick()
            sync()
            tick++
        }
    }
    // Keyed on Unit, so it is set up once and is not rebuilt when the mirrored state changes.
    DisposableEffect(Unit) {
        // Runs whenever the screen leaves composition, including after onClose mid-recording, which
        // discards the recording.
        RecordingDisposable(recorder)
    }

    // The callback runs once the user answers the system prompt. Granting starts the recorder as
    // tryStart does, and denying only sets a local message.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // start() returns false on failure, and the recorder's own message is then shown.
            if (!recorder.start()) errorText = recorder.errorText
            sync()
        } else {
            // This message is not stored in the recorder, so the next sync replaces it with
            // recorder.errorText.
            errorText = "Cần quyền micro để ghi âm."
        }
    }

    // Called only from the main button while Idle. In order, it tries the debug lab shortcut, then
    // the permission check, then the actual start.
    fun tryStart() {
        // Debug lab: let the recorder produce a test item and save it directly.
        if (BuildConfig.DEBUG) {
            val act = ctx as? Activity
            if (act?.intent?.getBooleanExtra("ags.debug.inboxRecLab", false) == true) {
                // The lab item goes straight to onSaved without importFile or stopToFile.
                val item = recorder.finishLab()
                onSaved(item)
                return
            }
        }
        // The permission is checked on every tap. If it is missing, the launcher callback takes
        // over the start, and this call returns without touching the recorder.
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        if (!recorder.start()) errorText = recorder.errorText
        sync()
    }

    fun tryStop() {
        // A null result means no file was produced. sync runs before the null check, so the phase
        // updates in both cases.
        val f = recorder.stopToFile()
        sync()
        if (f == null) {
            // Falls back to a fixed message when the recorder reports no error of its own.
            errorText = recorder.errorText ?: "Không lưu được bản ghi"
            return
        }
        // A null item means the import failed. The recorder's file is then kept, and onSaved still
        // receives null.
        val item = AgsInbox.importFile(f, f.name, "record", "audio")
        // Once the file is imported into the inbox, drop the recorder's copy.
        if (item != null) f.delete()
        onSaved(item)
    }

    // True for Recording and Paused only, and false for Idle and Finishing. It drives the close
    // label, timer, pause button and main icon.
    val recording = phase == InboxRecorder.Phase.Recording || phase == InboxRecorder.Phase.Paused

    // Close button label: "Đóng" when idle, "Thu nhỏ" when in progress.
    val closeLabel = if (recording) "Thu nhỏ" else "Đóng"

    // The dot is red while recording, green while finishing, and grey in every other phase.
    val statusColor = when (phase) {
        InboxRecorder.Phase.Recording -> Color.Red
        InboxRecorder.Phase.Paused -> Color(0xFF8E8E93)
        InboxRecorder.Phase.Finishing -> Color(0xFF30D158)
        else -> Color(0xFF8E8E93)
    }
    // The button is green while finishing, blue when idle, and red in any other phase, including
    // Paused.
    val mainButtonColor = when (phase) {
        InboxRecorder.Phase.Finishing -> Color(0xFF30D158)
        InboxRecorder.Phase.Idle -> Color(0xFF0A84FF)
        else -> Color.Red
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1C1C1E))
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // — Header with "Đóng"/"Thu nhỏ" label —
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text label and the X icon both call onClose.
            Text(
                text = closeLabel,
                color = Color(0xFF0A84FF),
                fontSize = 17.sp,
                modifier = Modifier.clickable { onClose() },
            )
            // Two spacers of equal weight split the free space, which centres the title between
            // the label and the icon.
            Spacer(Modifier.weight(1f))
            Text(
                text = "Ghi âm",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Filled.Close, contentDescription = "Đóng",
                tint = Color.White.copy(alpha = 0.6f),
                modifier = Modifier.size(22.dp).clickable { onClose() },
            )
        }
        Spacer(Modifier.height(24.dp))

        // — Waveform (Canvas drawn bars; no glow/reflection) —
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(alpha = 0.08f))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Each bar gets a fixed slot of width/60, so the bar width does not depend on how
                // many levels exist.
                val barCount = 60
                val barWidth = size.width / barCount
                // With no levels yet, 60 placeholder bars of 0.08f are drawn. Otherwise only the
                // newest 60 levels are kept.
                val padded = if (levels.isEmpty()) List(barCount) { 0.08f } else levels.takeLast(barCount)
                padded.forEachIndexed { i, v ->
                    val h = size.height * (0.08f + 0.9f * v).coerceAtMost(1f)
                    // Bars are right-aligned, with the newest at the right edge. For example, with
                    // 40 levels the first one lands in slot 20, and slots 0–19 stay empty.
                    val x = (barCount - padded.size + i) * barWidth + barWidth / 2
                    drawLine(
                        color = if (phase == InboxRecorder.Phase.Recording) Color.Red.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.45f),
                        start = Offset(x, (size.height - h) / 2),
                        end = Offset(x, (size.height + h) / 2),
                        strokeWidth = barWidth * 0.55f,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        // — Timer —
        Text(
            text = if (recording) InboxRecorder.elapsedText(elapsed) else "00:00",
            color = if (recording) Color.White else Color.White.copy(alpha = 0.45f),
            fontSize = 46.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(8.dp))
        // Subtitle: colored dot + recorder status text
        run {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(statusColor))
                Text(
                    text = statusText,
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 13.sp,
                )
            }
        }
        Spacer(Modifier.height(28.dp))

        // — Controls (pause/resume + main stop/record) —
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pause/Resume (enabled while recording/paused)
            val canPause = recording && phase != InboxRecorder.Phase.Finishing
            // Enabled only in Recording or Paused. In other phases, the background and icon are
            // dimmed and taps are ignored.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = if (canPause) 0.12f else 0.04f))
                    .clickable(enabled = canPause) {
                        // togglePause flips the recorder between Recording and Paused. sync then
                        // updates the icon, and since both phases keep the polling loop running,
                        // the phase change only restarts it.
                        recorder.togglePause(); sync()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The icon shows Pause only while recording and PlayArrow in every other phase,
                // including Idle when the button is disabled.
                Icon(
                    if (phase == InboxRecorder.Phase.Recording) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (phase == InboxRecorder.Phase.Recording) "Tạm dừng" else "Ghi tiếp",
                    tint = Color.White.copy(alpha = if (canPause) 1f else 0.3f),
                )
            }

            // Main button: record (idle) / stop (recording/paused) / disabled (finishing)
            val mainEnabled = phase != InboxRecorder.Phase.Finishing
            // Disabled only during Finishing, so a second stop cannot start while the first one is
            // in progress.
            Box(
                modifier = Modifier
                    .size(86.dp)
                    .clip(CircleShape)
                    .background(mainButtonColor)
                    .clickable(enabled = mainEnabled) {
                        // Idle starts a recording, and any other enabled phase, such as Recording
                        // or Paused, stops it.
                        if (phase == InboxRecorder.Phase.Idle) tryStart() else tryStop()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Shows Stop whenever recording is true, otherwise Mic.
                Icon(
                    if (recording) Icons.Filled.Stop else Icons.Filled.Mic,
                    contentDescription = if (recording) "Dừng" else "Ghi",
                    tint = Color.White,
                    modifier = Modifier.size(34.dp),
                )
            }

            // Right spacer matching the pause button width to keep main centered
            Box(modifier = Modifier.size(60.dp))
        }

        // The error appears below the controls whenever it is non-null, and it disappears when a
        // later sync clears it.
        errorText?.let {
            Spacer(Modifier.height(16.dp))
            Text(text = it, color = Color(0xFFFF453A), fontSize = 13.sp)
        }

        // Read tick so every timer step recomposes the screen.
        tick
    }
}
