/*
 * Shows a full-screen sheet that cleans and summarizes one inbox item, saves the result back into
 * AgsInbox as markdown, and reports progress. A nullable SummarizeCenter.State drives the whole
 * body: null shows only the run button, Running shows the stage text and a cancel link, and Done
 * or Failed show the outcome plus the run button again. The run lambda moves the state through two
 * timed Running stages, then writes on the IO dispatcher. The cancelled flag and the stored Job
 * let the cancel link stop a run between steps.
 */
package com.selvalio.ags.ui.inbox

import android.app.Activity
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.data.AgsInbox
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SummarizeSheet(
    item: AgsInbox.Item,
    onClose: () -> Unit,
    onDone: (AgsInbox.Item) -> Unit,
) {
    val ctx = LocalContext.current
    // This call runs on every recomposition of the sheet, not just once, and always before any run
    // can call importBytes.
    AgsInbox.ensure(ctx)
    val scope = rememberCoroutineScope()
    // Null means no run has started yet, so the when block below shows only the run button.
    var state by remember { mutableStateOf<SummarizeCenter.State?>(null) }
    // This flag is checked after every suspension point, so a late resume cannot overwrite the
    // Failed state that the cancel link sets.
    var cancelled by remember { mutableStateOf(false) }
    var runJob by remember { mutableStateOf<Job?>(null) }

    // DEBUG builds only: seed the Done state when the launching intent asks for it.
    LaunchedEffect(Unit) {
        if (BuildConfig.DEBUG && (ctx as? Activity)?.intent
                ?.getBooleanExtra("ags.debug.seedSummarizeDone", false) == true
        ) {
            state = SummarizeCenter.State.Done(
                "(lab) Đã tóm tắt " + item.name,
                "stub · Inbox",
            )
        }
    }

    // This does nothing unless SummarizeCenter.canRun is true. That matches RunButton, which also
    // disables its click in that case.
    val run: () -> Unit = {
        if (SummarizeCenter.canRun) {
            // The flag is reset so that a retry after a cancel is not stopped at its first check.
            cancelled = false
            state = SummarizeCenter.State.Running("Đang làm sạch…", "")
            // The Job is kept so the cancel link can stop it. The two delays, 300 ms and 250 ms,
            // make each Running stage stay visible before the next one.
            runJob = scope.launch {
                delay(300)
                if (cancelled) return@launch
                state = SummarizeCenter.State.Running("Đang tóm tắt…", "stub")
                delay(250)
                if (cancelled) return@launch
                // The stub summary and the file import run off the main thread. If a cancel
                // happens during this block, the file may still be written, but the state stays
                // Failed.
                val out = withContext(Dispatchers.IO) {
                    val (name, body) = SummarizeCenter.stubSummarize(item)
                    AgsInbox.importBytes(name, body, "summarize", "markdown")
                }
                if (cancelled) return@launch
                if (out != null) {
                    // The preview is the first 500 characters of the saved file, and for example a
                    // 2,000-character summary shows only its opening 500. If reading fails for any
                    // reason, the saved item's name is shown instead.
                    val preview = runCatching { File(out.path).readText().take(500) }
                        .getOrDefault(out.name)
                    state = SummarizeCenter.State.Done(preview, out.name)
                    // The Done state is set before the callback, so the sheet already shows the
                    // result when the caller reacts to the new item.
                    onDone(out)
                } else {
                    // A null result from importBytes means nothing was saved, and the run button
                    // stays available for a retry.
                    state = SummarizeCenter.State.Failed("Không lưu được tóm tắt — thử lại.")
                }
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF1C1C1E))
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Topbar
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Đóng",
                color = Color(0xFF0A84FF),
                fontSize = 17.sp,
                modifier = Modifier.clickable(onClick = onClose),
            )
            // The two equal-weight spacers split the free width, so the title sits centered
            // between the close text and the empty 8 dp box.
            Spacer(Modifier.weight(1f))
            Text(
                "Làm sạch + tóm tắt",
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Box(Modifier.padding(horizontal = 4.dp))
        }

        Spacer(Modifier.height(24.dp))

        // Source
        Text(item.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Text(
            item.kind + " · " + item.sizeText,
            color = Color.White.copy(alpha = 0.45f),
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )

        // This warning shows whenever running is unavailable, whatever the current state is.
        if (!SummarizeCenter.canRun) {
            Spacer(Modifier.height(16.dp))
            Text(
                "Cần cài Bộ AI offline một lần. Chạy ngay trên máy, không cần mạng.",
                color = Color(0xFFFF9F0A),
                fontSize = 14.sp,
            )
        }

        Spacer(Modifier.height(28.dp))

        // Binding the state to s gives a stable value that the branches can smart-cast to read
        // stage, text, info or msg.
        when (val s = state) {
            is SummarizeCenter.State.Running -> {
                Text(s.stage, color = Color.White, fontSize = 15.sp)
                if (s.preview.isNotBlank()) {
                    Text(
                        s.preview,
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "Huỷ",
                    color = Color(0xFFFF453A),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable {
                        // The flag is set and the Job is cancelled together. The flag covers a
                        // coroutine that resumes before it sees the cancellation.
                        cancelled = true
                        runJob?.cancel()
                        state = SummarizeCenter.State.Failed("Đã huỷ")
                    },
                )
            }
            is SummarizeCenter.State.Done -> {
                Text(
                    "Đã lưu vào Inbox · " + s.info,
                    color = Color(0xFF30D158),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    s.text,
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 10.dp),
                )
                Spacer(Modifier.height(20.dp))
                // The run button stays after a success, so another run imports another summary
                // file.
                RunButton(SummarizeCenter.canRun, run)
            }
            is SummarizeCenter.State.Failed -> {
                Text(s.msg, color = Color(0xFFFF9F0A), fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                RunButton(SummarizeCenter.canRun, run)
            }
            null -> {
                RunButton(SummarizeCenter.canRun, run)
            }
        }
    }
}

@Composable
private fun RunButton(enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the label and a grey background replace the blue button, and the clickable
    // modifier ignores taps.
    val label = if (enabled) "Làm sạch + tóm tắt" else "Cài Bộ AI offline trước"
    Box(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (enabled) Color(0xFF0A84FF) else Color.White.copy(alpha = 0.12f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
