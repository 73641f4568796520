package com.selvalio.ags.ui.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.theme.AgsColors
import java.io.File
import kotlinx.coroutines.delay

private val Sec = Color(0xFF8E8E93)
private val Tert = Color(0xFF2C2C2E)

/**
 * Option tile for single-choice (radio) / multi-choice (checkbox) fields: an option image
 * (and a tappable video) above its label.
 */
@Composable
private fun GalleryCard(
    o: GalleryOpt, on: Boolean, multi: Boolean, image: Pair<Boolean, String>?, video: Pair<Boolean, String>?,
    session: AGSSession, target: ConvTarget, playing: Boolean, setPlaying: (Boolean) -> Unit,
    onPick: () -> Unit, modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // formImage gives the loaded image and a failure flag. When there is no image and no failure,
    // the tile shows a spinner.
    val (img, failed) = formImage(image, session, target).value
    var full by remember { mutableStateOf(false) }
    // Fetch the video file once playback starts.
    val videoFile by produceState<File?>(null, playing, video) {
        // Keyed on playing and video: stopping playback sets videoFile back to null, and a later
        // restart fetches again.
        value = if (playing && video != null) fetchMedia(ctx, session, target, video) else null
    }
    val shape = RoundedCornerShape(12.dp)

    // Debug hook: auto-play + auto-fullscreen this option's video, driven by intent extras.
    val a = findActivity(ctx)
    val debugAutoPlay = BuildConfig.DEBUG && a?.intent?.getBooleanExtra("ags.debug.formAutoPlayVideo", false) == true
    val debugAutoFullscreen = BuildConfig.DEBUG && a?.intent?.getBooleanExtra("ags.debug.formAutoFullscreen", false) == true
    // Only the option whose value is "a" auto-plays, so one debug extra starts a single card
    // rather than every card with a video.
    LaunchedEffect(debugAutoPlay) { if (debugAutoPlay && !playing && video != null && o.value == "a") setPlaying(true) }
    // Leaving playback also leaves fullscreen.
    LaunchedEffect(playing) { if (!playing) full = false }
    // Fullscreen waits until the file has loaded, because the fullscreen layer needs a non-null
    // file.
    LaunchedEffect(debugAutoFullscreen, playing, videoFile) { if (debugAutoFullscreen && playing && videoFile != null) full = true }
    // Hand the video to the fullscreen layer while fullscreen, clear it afterwards.
    LaunchedEffect(full, videoFile) {
        // FormVideoFullscreen is shared, not per card, so this card sets its close hook and file
        // only when it enters fullscreen, and clears both only while a file is still set.
        if (full && videoFile != null) { FormVideoFullscreen.onClose = { full = false }; FormVideoFullscreen.file = videoFile }
        else if (!full && FormVideoFullscreen.file != null) { FormVideoFullscreen.file = null; FormVideoFullscreen.onClose = null }
    }

    // Debug hook: show a toast (or a burst of toasts) from intent extras once fullscreen.
    LaunchedEffect(full, videoFile) {
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        if (full && videoFile != null) {
            // Waits 450 ms after fullscreen opens. A burst of 3 shows "msg (1/3)" through "msg
            // (3/3)", 120 ms apart. A burst of 0 or 1 shows one plain toast.
            delay(450)
            val msg = a?.intent?.getStringExtra("ags.debug.toast")
            val burst = a?.intent?.getIntExtra("ags.debug.toastBurst", 0) ?: 0
            if (msg.isNullOrBlank()) return@LaunchedEffect
            if (burst <= 1) AppToast.show(msg)
            else repeat(burst) { i -> AppToast.show("$msg (${i + 1}/$burst)"); delay(120) }
        }
    }

Column(
    modifier = modifier.clip(shape)
        .background(if (on) AgsColors.blue.copy(alpha = 0.15f) else Tert)
        .border(if (on) 3.dp else 1.dp, if (on) AgsColors.blue else Sec.copy(alpha = 0.3f), shape),
) {
    if (image != null) {
        // Tapping the image only starts the video. It never picks the option, and it does nothing
        // when there is no video or one is already playing.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(Color.White.copy(alpha = 0.06f))
                .clickable(enabled = video != null && !playing) { setPlaying(true) },
            contentAlignment = Alignment.Center,
        ) {
            val file = videoFile
            // Inline player only while not fullscreen, so the same file never plays in two places
            // at once.
            if (playing && file != null && !full) {
                InlineVideoView(file, onFullscreen = { full = true })
            } else if (playing && file != null) {
                // Playing but rendered fullscreen (drawn by the overlay layer) — keep the box, no player.
                Box(Modifier.fillMaxSize())
            } else if (img != null) {
                Image(img, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else if (failed) {
                Text("⚠ Không tải được ảnh", fontSize = 11.sp, color = AgsColors.orange)
            } else {
                CircularProgressIndicator(strokeWidth = 2.dp, color = Sec, modifier = Modifier.size(22.dp))
            }
            // The play button appears only before playback starts.
            if (video != null && !playing) {
                Box(
                    modifier = Modifier.size(52.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)).clickable { setPlaying(true) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.PlayArrow, "Phát video ${o.label}", tint = Color.White, modifier = Modifier.size(28.dp)) }
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = if (image != null) 6.dp else 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only the icon and label row selects the option, through onPick.
        Row(
            modifier = Modifier.weight(1f).clickable(onClick = onPick),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                if (multi) { if (on) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank }
                else { if (on) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked },
                contentDescription = null, tint = if (on) AgsColors.blue else Sec, modifier = Modifier.size(20.dp),
            )
            Text(o.label, fontSize = 14.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, color = Sec, maxLines = 3)
        }
    }
}
}
