package com.selvalio.ags.ui.view

import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

@Composable
private fun MediaPlayerView(
    file: File,
    video: Boolean,
    autoPlay: Boolean = false,
) {
    val modifier = Modifier
        .fillMaxWidth()
        .then(if (video) Modifier.aspectRatio(16f / 9f) else Modifier.height(60.dp))
        .background(Color.Black)

    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                val mc = MediaController(ctx)
                // Anchoring to this view places the controller bar over the video.
                mc.setAnchorView(this)
                setMediaController(mc)
                // Without autoplay, a video is moved to its first frame instead of staying black.
                setOnPreparedListener {
                    if (autoPlay) start() else if (video) seekTo(1)
                }
                setVideoPath(file.path)
            }
        },
        modifier = modifier,
        onRelease = { it.stopPlayback() },
    )
}

// ── Inline VideoView ────────────────────────────────────────────────────────

private fun dpPx(ctx: android.content.Context, dp: Float): Int =
    android.util.TypedValue.applyDimension(
        android.util.TypedValue.COMPLEX_UNIT_DIP, dp, ctx.resources.displayMetrics
    ).toInt()

/** Walks the [android.content.ContextWrapper] chain up to the hosting Activity, or null if there is none. */
private fun android.content.Context.findActivity(): android.app.Activity? {
    var c = this
    while (c is android.content.ContextWrapper) {
        if (c is android.app.Activity) return c
        // The loop stops at the first context that is not a ContextWrapper, which then yields
        // null.
        c = c.baseContext
    }
    return null
}

/**
 * Inline local-file video with a ⛶ button; tapping the video or the button calls [onFullscreen].
 */
@Composable
private fun InlineVideoView(
    file: File,
    onFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val vm = modifier
        .fillMaxWidth()
        .aspectRatio(16f / 9f)
        .background(Color.Black)

    AndroidView(
        factory = { ctx ->
            FrameLayout(ctx).apply {
                val vv = VideoView(ctx)
                val mc = MediaController(ctx)
                mc.setAnchorView(vv)
                vv.setMediaController(mc)
                // Unlike MediaPlayerView, the inline view always starts playing once prepared.
                vv.setOnPreparedListener { vv.start() }
                vv.setOnClickListener { onFullscreen() }
                vv.setVideoPath(file.path)
                // The VideoView must stay child 0: onRelease and update find it by index, and the
                // button is added after it so it draws on top.
                addView(vv, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT))

                // ⛶ button — top-right
                val fsBtn = TextView(ctx).apply {
                    text = "⛶"
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 16f
                    // dpPx truncates, so at density 2.625 the 10dp padding becomes 26px, not
                    // 26.25.
                    setPadding(dpPx(ctx, 10f), dpPx(ctx, 6f),
                               dpPx(ctx, 10f), dpPx(ctx, 6f))
                    background = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.OVAL
                        setColor(android.graphics.Color.argb(200, 0, 0, 0))
                    }
                    contentDescription = "Xem video toàn màn hình"
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { onFullscreen() }
                }
                addView(fsBtn, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = android.view.Gravity.END or android.view.Gravity.TOP
                    topMargin = dpPx(ctx, 6f); rightMargin = dpPx(ctx, 6f)
                })

                // The tag holds the path currently loaded, so update only reloads on a new file.
                tag = file.path
            }
        },
        modifier = vm,
        onRelease = { fl ->
            (fl.getChildAt(0) as? VideoView)?.stopPlayback()
        },
        update = { fl ->
            val vv = fl.getChildAt(0) as? VideoView ?: return@AndroidView
            val prev = fl.tag as? String
            if (prev != file.path) {
                // The tag is updated before reloading, so later recompositions with the same path
                // leave playback running instead of restarting it.
                fl.tag = file.path
                vv.setVideoPath(file.path)
            }
        },
    )
}

/**
 * Shows the video set in [FormVideoFullscreen] on a full-size black overlay; nothing is shown
 * while no file is set. Closing runs the stored onClose callback and clears the state.
 */
@Composable
fun FormVideoFullscreenHost() {
    // Nothing is composed, not even the black background, while no file is set.
    val f = com.selvalio.ags.ui.view.FormVideoFullscreen.file ?: return
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The stored callback runs before the state is cleared, and both fields are reset so the
        // overlay disappears and a stale callback is never run twice.
        FullscreenVideoView(f, onClose = {
            com.selvalio.ags.ui.view.FormVideoFullscreen.onClose?.invoke()
            com.selvalio.ags.ui.view.FormVideoFullscreen.file = null
            com.selvalio.ags.ui.view.FormVideoFullscreen.onClose = null
        })
    }
}
