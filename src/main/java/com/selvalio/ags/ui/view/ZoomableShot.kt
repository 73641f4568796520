package com.selvalio.ags.ui.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Ảnh vừa khung, chụm hai ngón để phóng (1–5×) và kéo khi đã phóng; chạm đúp về 1× / 2.5×. Chạm
 * một lần gọi [onTap]; ở 1× kéo xuống quá 120dp gọi [onDismiss].
 */
@Composable
fun ZoomableShot(bmp: ImageBitmap, label: String?, modifier: Modifier, onTap: () -> Unit, onDismiss: () -> Unit) {
    var scale by remember(bmp) { mutableFloatStateOf(1f) }
    var offset by remember(bmp) { mutableStateOf(Offset.Zero) }
    Box(modifier.clipToBounds()
        .pointerInput(bmp) {
            detectTapGestures(onTap = { onTap() }, onDoubleTap = { scale = if (scale > 1f) 1f else 2.5f; offset = Offset.Zero })
        }
        .pointerInput(bmp) {
            var pulled = 0f
            coroutineScope {
            launch { awaitEachGesture { awaitFirstDown(requireUnconsumed = false); pulled = 0f } }
            detectTransformGestures { _, pan, zoom, _ ->
                scale = (scale * zoom).coerceIn(1f, 5f)
                if (scale > 1f) { offset += pan; pulled = 0f }
                else {
                    offset = Offset.Zero
                    // Only a plain downward drag at 1× counts towards closing.
                    pulled = if (zoom == 1f) (pulled + pan.y).coerceAtLeast(0f) else 0f
                    if (pulled > 120.dp.toPx()) { pulled = 0f; onDismiss() }
                }
            }
            }
        }) {
        Image(bmp, label, Modifier.matchParentSize().graphicsLayer {
            scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y
        }, contentScale = ContentScale.Fit)
    }
}
