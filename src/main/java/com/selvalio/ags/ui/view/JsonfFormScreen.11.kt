package com.selvalio.ags.ui.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

// Fullscreen video overlay: a TextureView with a close button on top.
// The player state lives in the root view's tag and is released with the view.
@Composable
fun FullscreenVideoView(
    file: File,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { ctx: Context ->
            val root = FrameLayout(ctx)

            val tv = TextureView(ctx)
            root.addView(tv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))

            val closeBtn = TextView(ctx).apply {
                text = "✕"
                // An alpha of 217 of 255 gives about 85% opacity; the 128 in the background gives
                // about 50%.
                setTextColor(android.graphics.Color.argb(217, 255, 255, 255))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setPadding(dpPx(ctx, 12f), dpPx(ctx, 8f), dpPx(ctx, 12f), dpPx(ctx, 8f))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(android.graphics.Color.argb(128, 0, 0, 0))
                }
                contentDescription = "Thu nhỏ video"
                isClickable = true
                isFocusable = true
                setOnClickListener { onClose() }
            }
            root.addView(closeBtn, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.END or Gravity.TOP
                topMargin = dpPx(ctx, 16f)
                rightMargin = dpPx(ctx, 16f)
            })

            val state = FullscreenPlayerState(file.path)
            root.tag = state

            /**
             * Tạo Surface từ SurfaceTexture khi available; khởi tạo MediaPlayer
             * setDataSource(absolutePath) + setSurface + prepareAsync.
             * Khi destroyed mp.release() + surface.release().
             */
            tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                    val surface = Surface(st)
                    state.surface = surface
                    // If setDataSource fails, for example on a missing file, mp stays null but the
                    // Surface is kept in state and is still released on teardown.
                    runCatching {
                        val p = MediaPlayer().apply {
                            setDataSource(File(state.filePath).absolutePath)
                            setSurface(surface)
                            isLooping = false
                            prepareAsync()
                            setOnPreparedListener { start() }
                        }
                        state.mp = p
                    }
                }
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit
                // Returning true lets the TextureView release the SurfaceTexture itself, so only
                // the Surface wrapped around it is released here.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    // stop() throws if the player was never prepared or started, e.g. when the
                    // view is torn down before prepareAsync finishes, so the failure is swallowed
                    // and release still runs.
                    state.mp?.runCatching { stop() }
                    state.mp?.release()
                    // Both this callback and onRelease tear down the same state; nulling each
                    // field after release makes whichever runs second a no-op.
                    state.mp = null
                    state.surface?.release()
                    state.surface = null
                    return true
                }
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
            }
            root
        },
        update = { },
        onRelease = { view ->
            val state = view.tag as? FullscreenPlayerState ?: return@AndroidView
            state.mp?.runCatching { stop() }
            state.mp?.release()
            state.mp = null
            state.surface?.release()
            state.surface = null
        },
        modifier = modifier.fillMaxSize().background(Color.Black),
    )
}

/** Class giữ mọi trạng thái trong AndroidView.tag. */
private class FullscreenPlayerState(
    val filePath: String,
    var mp: MediaPlayer? = null,
    var surface: Surface? = null,
)
