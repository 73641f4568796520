/*
 * Shows a full-screen sheet for one Inbox item and, on a tap, writes a sample text file built from
 * that item back into the Inbox. One nullable string, phase, drives the whole screen: null means
 * idle, "running" means work is in progress, a string starting with "Đã" means success, and any
 * other string is an error. The tap handler sets phase, builds and imports the file on the IO
 * dispatcher inside the composable's coroutine scope, then passes the new item to onDone.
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
import androidx.compose.foundation.shape.RoundedCornerShape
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File

/** Dịch lời — LAB: sinh tệp .txt mẫu và lưu vào Inbox. */
@Composable
fun TranscribeSheet(item: AgsInbox.Item, onClose: () -> Unit, onDone: (AgsInbox.Item) -> Unit) {
    val ctx = LocalContext.current
    // This call runs on every recomposition, before any import the button can start.
    AgsInbox.ensure(ctx)
    val scope = rememberCoroutineScope()
    val bg = Color(0xFF1C1C1E); val fg = Color.White
    var phase by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, this runs once per entry into composition. In debug builds, an Activity
    // intent flag can preset the success phase so the sheet opens already done.
    LaunchedEffect(Unit) {
        if (BuildConfig.DEBUG) {
            val seed = (ctx as? Activity)?.intent?.getBooleanExtra("ags.debug.seedTranscribeDone", false) == true
            if (seed) phase = "Đã lưu file .txt vào Inbox"
        }
    }

    Column(
        Modifier.fillMaxSize().background(bg).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Đóng", color = Color(0xFF0A84FF), fontSize = 17.sp, modifier = Modifier.clickable { onClose() })
            Spacer(Modifier.weight(1f))
            Text("Dịch lời", color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Box(Modifier.padding(horizontal = 8.dp))
        }
        Spacer(Modifier.height(28.dp))
        Text("Tệp", color = fg.copy(alpha = 0.55f), fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Text(item.name, color = fg, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        Text("${item.kind} · ${item.sizeText}", color = fg.copy(alpha = 0.45f), fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp))
        Spacer(Modifier.height(32.dp))

        // busy and labelDone together decide whether the button can be tapped. An error phase
        // leaves both false, so the button becomes active again for a retry.
        val busy = phase == "running"
        val label = if (busy) "Đang dịch lời…" else "Bắt đầu dịch lời"
        val labelDone = phase?.startsWith("Đã") == true
        Box(
            Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(10.dp))
                .background(if (busy || labelDone) fg.copy(alpha = if (labelDone) 0.12f else 0.12f) else Color(0xFF0A84FF))
                .clickable(enabled = !busy && !labelDone) {
                    phase = "running"
                    scope.launch {
                        // Keeps the running label on screen for at least 350 ms before the work
                        // starts.
                        delay(350)
                        val txtEntry = withContext(Dispatchers.IO) {
                            val stub = buildString {
                                append("AGS-TRANSCRIBE-STUB\n")
                                append("source=${item.name}\n")
                                append("\n")
                                append("(lab) Nội dung dịch lời mẫu từ ${item.name}.\n")
                                // Reads the whole source file, keeps its first 200 bytes and maps
                                // each byte to one character through ISO-8859-1. A read failure
                                // yields an empty string, so only the peek line is dropped.
                                val peek = runCatching { File(item.path).readBytes().take(200).toByteArray().toString(Charsets.ISO_8859_1) }.getOrDefault("")
                                if (peek.isNotBlank()) append("// peek: ${peek.take(80)}\n")
                            }.toByteArray(Charsets.UTF_8)
                            // Drops the last extension and appends a suffix, so "memo.m4a" becomes
                            // "memo-dich.txt". A name with no dot is kept whole, so "memo" also
                            // becomes "memo-dich.txt".
                            val outName = item.name.substringBeforeLast('.') + "-dich.txt"
                            AgsInbox.importBytes(outName, stub, "transcribe", "file")
                        }
                        // A null result from importBytes counts as failure. The error text does
                        // not start with "Đã", so it shows in red and the button re-enables.
                        if (txtEntry != null) { phase = "Đã lưu file .txt vào Inbox"; onDone(txtEntry) }
                        else phase = "Không dịch được — thử lại."
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Text(label, color = fg, fontWeight = FontWeight.SemiBold)
        }
        // The status line appears only after a run ends or the debug seed sets it. While running,
        // only the button label changes.
        phase?.let { if (it != "running") {
            Spacer(Modifier.height(14.dp))
            Text(it, color = if (it.startsWith("Đã")) Color(0xFF30D158) else Color(0xFFFF453A), fontSize = 14.sp)
        } }
    }
}
