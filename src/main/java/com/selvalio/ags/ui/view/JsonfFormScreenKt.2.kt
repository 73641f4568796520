package com.selvalio.ags.ui.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.theme.AgsColors

// Draws a form field's media: HTML content, or an image, video or audio block with its label and caption.
@Composable
private fun MediaCard(f: FormField, session: AGSSession, target: ConvTarget, formPath: String, webIndex: Int = 0) {
    val ctx = LocalContext.current
    if (f.type == "html") {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (f.label.isNotEmpty()) Text(JsonfLogic.annotateLabel(f.label), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // webIndex takes part in the policy's choice between an isolated WebView, plain text
            // or nothing.
            when (FormHtmlPolicy.mode(f.rawHtml, f.htmlText, webIndex)) {
                // own isolated WebView
                FormHtmlPolicy.Mode.Web -> FormHtmlIsolatedWeb(f.rawHtml)
                FormHtmlPolicy.Mode.Text -> Text(f.htmlText, color = Color.White, fontSize = 16.sp)
                FormHtmlPolicy.Mode.Hidden -> {}
            }
        }
        // Returning here keeps html fields out of the media path below.
        return
    }
    // A missing src is passed on as an empty string, and mediaSource decides whether any source
    // results.
    val src = f.src ?: ""
    val name = f.name
    val spec = mediaSource(src, formPath, name)
    // The retry counter is remembered across recompositions. Incrementing it re-keys both
    // formImage and produceState, which forces a fresh fetch.
    val retry = remember { mutableStateOf(0) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (f.label.isNotEmpty()) Text(JsonfLogic.annotateLabel(f.label), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        val kind = f.kind ?: ""
        // A null spec or any other kind falls through to the warning text, with no retry link.
        if (spec != null && kind in listOf("image", "video", "audio")) {
            if (kind == "image") {
                // Having neither a bitmap nor failed set means the image is still loading, so the
                // spinner shows.
                val (bmp, failed) = formImage(spec, session, target, retry.value).value
                if (bmp != null) Image(bitmap = bmp, contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp), contentScale = ContentScale.Fit)
                else if (failed) Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("⚠ Không tải được media", fontSize = 13.sp, color = AgsColors.orange)
                    Text("Thử lại", modifier = Modifier.clickable { retry.value++ }, color = AgsColors.blue, fontSize = 13.sp)
                }
                else Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Sec, strokeWidth = 2.dp)
                }
            } else {
                // The file starts as null, so null here means "still loading" and shows the
                // spinner. Keying on spec and retry.value restarts the fetch whenever either
                // changes.
                val file by produceState<java.io.File?>(null, spec, retry.value) {
                    value = fetchMedia(ctx, session, target, spec)
                }
                file.let { fl ->
                    if (fl == null) {
                        Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Sec, strokeWidth = 2.dp)
                        }
                    } else MediaPlayerView(fl, kind == "video")
                }
            }
        } else Text("⚠ Không tải được media", fontSize = 13.sp, color = AgsColors.orange)
        (f.caption)?.let { if (it.isNotEmpty()) Text(it, color = Sec, fontSize = 13.sp) }
    }
}

private val Sec = Color(0xFF8E8E93)
