/*
 * Shows a full-screen sheet where the user types an image description and taps a button to get a
 * PNG saved into AgsInbox. A tap calls gen, which marks the sheet busy, waits briefly, builds
 * bytes with stubPng on the IO dispatcher and passes them to AgsInbox.importBytes. The busy and
 * status state drive the button label, its enabled state and the result line. onBusy and onDone
 * report progress and the saved item to the caller. stubPng draws a small labelled bitmap, or
 * returns a fixed byte sequence with a text marker if drawing fails.
 */
package com.selvalio.ags.ui.inbox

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.data.AgsInbox
import com.selvalio.ags.ui.tools.AIPack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tạo ảnh AI offline (stub).
 * Vẽ PNG nền màu + nhãn prompt → importBytes vào Inbox.
 */
@Composable
fun ImageStudioSheet(
    onClose: () -> Unit,
    onDone: (AgsInbox.Item) -> Unit,
    onBusy: (Boolean) -> Unit = {},
) {
    val ctx = LocalContext.current
    // Called on every recomposition, so it has always run before gen can reach importBytes.
    AgsInbox.ensure(ctx)
    val scope = rememberCoroutineScope()
    var prompt by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Null hides the result line at the bottom of the sheet.
    var status: String? by remember { mutableStateOf<String?>(null) }

    // Debug seed: intent extra ags.debug.seedImageDone để preview kết quả không cần gõ
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the sheet enters composition. Only debug
        // builds read the extra, and only when the context is an Activity.
        if (BuildConfig.DEBUG) {
            val seed = (ctx as? android.app.Activity)?.intent?.getBooleanExtra("ags.debug.seedImageDone", false) == true
            if (seed) { prompt = "Bầu trời xanh lab"; status = "Đã lưu anh-ai-lab.png vào Inbox" }
        }
    }

    fun gen() {
        // A blank or whitespace-only prompt such as "   " becomes "AGS stub".
        val p = prompt.trim().ifEmpty { "AGS stub" }
        // Blocks a second run while one is in flight, on top of the disabled button.
        if (busy) return
        // State is set before launching, so the button greys out and reads "Đang vẽ…" at once.
        busy = true; onBusy(true); status = "Đang vẽ…"
        scope.launch {
            // Stub "generate": delay ngắn + PNG offline.
            delay(350L)
            // Drawing and saving run off the main thread. The result is null when importBytes
            // returns no item, which leads to the retry message.
            val out = withContext(Dispatchers.IO) {
                val bytes = stubPng(p)
                // The name suffix is the clock in milliseconds modulo 100000, so a reading ending
                // in 123456 gives anh-ai-23456.png.
                AgsInbox.importBytes("anh-ai-${System.currentTimeMillis() % 100000}.png", bytes, "image-gen", "image")
            }
            // Busy is cleared on both outcomes before the status is set, so the caller sees
            // onBusy(false) before onDone.
            busy = false; onBusy(false)
            if (out != null) { status = "Đã lưu ${out.name} vào Inbox"; onDone(out) }
            else status = "Không tạo được ảnh — thử lại."
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF1C1C1E)).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("Đóng", color = Color(0xFF0A84FF), fontSize = 17.sp, modifier = Modifier.clickable(onClick = onClose))
            Spacer(Modifier.weight(1f))
            Text("Tạo ảnh AI", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Box(Modifier.padding(horizontal = 8.dp))
        }
        Spacer(Modifier.height(24.dp))
        if (!AIPack.installed) {
            Text(
                "Chưa cài Bộ AI offline — lab vẫn cho tạo ảnh stub.",
                color = Color(0xFFFF9F0A), fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp),
            )
        }
        Text("Mô tả ảnh", color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        BasicTextField(
            value = prompt, onValueChange = { prompt = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp)
                .clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.08f)).padding(12.dp),
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            cursorBrush = SolidColor(Color(0xFF0A84FF)),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    if (prompt.isEmpty())
                        Text("VD: bình minh trên biển…", color = Color.White.copy(alpha = 0.35f), fontSize = 16.sp)
                    inner()
                }
            },
        )
        Spacer(Modifier.height(20.dp))
        // Both the background and the click follow busy, so taps do nothing while a run is in
        // flight.
        Box(
            Modifier.fillMaxWidth().height(44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (busy) Color.White.copy(alpha = 0.12f) else Color(0xFF0A84FF))
                .clickable(enabled = !busy, onClick = ::gen),
            contentAlignment = Alignment.Center,
        ) { Text(if (busy) "Đang vẽ…" else "Tạo ảnh", color = Color.White, fontWeight = FontWeight.SemiBold) }
        status?.let { s ->
            Spacer(Modifier.height(14.dp))
            // Only texts starting with "Đã", such as the saved message, turn green. "Đang vẽ…" and
            // the retry message stay grey.
            Text(s, color = if (s.startsWith("Đã")) Color(0xFF30D158) else Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
        }
    }
}

/** PNG stub vẽ bằng Canvas — tự tạo byte. */
fun stubPng(prompt: String): ByteArray = try {
    // Draws a 128x128 square filled with one blue colour and two white lines of text, then encodes
    // it as PNG.
    val w = 128; val h = 128
    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp)
    c.drawColor(0xFF1A73E8.toInt())
    val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
    p.color = 0xFFFFFFFF.toInt(); p.textSize = 14f
    c.drawText("AGS-AI", 28f, 60f, p)
    // Only the first 12 characters are drawn, so "bình minh trên biển" appears as "bình minh tr".
    c.drawText(prompt.take(12), 10f, 90f, p)
    val bos = java.io.ByteArrayOutputStream()
    // The bitmap is recycled only after compress has written its pixels into the stream.
    bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, bos); bmp.recycle()
    // Any Throwable from drawing or encoding skips to the catch. It returns a fixed byte sequence
    // followed by "AGS-IMAGE-STUB:", the full prompt and a newline.
    bos.toByteArray()
} catch (_: Throwable) {
    // Fallback minimal PNG 1x1 + text marker
    byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00,
        0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00,
        0x00, 0x01, 0x08, 0x02, 0x00, 0x00, 0x00, 0x90.toByte(), 0x77, 0x53, 0xDE.toByte(),
        0x00, 0x00, 0x00, 0x0C, 0x49, 0x44, 0x41, 0x54, 0x08, 0xD7.toByte(), 0x63,
        0xF8.toByte(), 0xCF.toByte(), 0xC0.toByte(), 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x05,
        0xFE.toByte(), 0xD4.toByte(), 0xEF.toByte(), 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44,
        0xAE.toByte(), 0x42, 0x60, 0x82.toByte(),
        ) + ("AGS-IMAGE-STUB:$prompt\n").toByteArray()
}
