/*
 * Shows a floating panel over its parent that can be dragged and resized, and that draws terminal
 * screen snapshots pushed by a ConvStream into an Android GotmuxGridView. The stream is created
 * for each target and conversation, and its screen-cell callback writes into whichever view the
 * one-slot holder currently references. Position and size are kept as four pixel float states.
 * Dragging the title bar moves the panel inside the parent bounds, and dragging the bottom-right
 * handle resizes it, each clamped against the other pair's current values.
 */
package com.selvalio.ags.ui.speak

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SouthEast
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.chat.GotmuxGridView
import kotlin.math.roundToInt

/**
 * Khung terminal nổi: hiển thị snapshot grid của cuộc hội thoại. Kéo vùng tiêu đề để di chuyển khung,
 * kéo góc dưới-phải để đổi kích thước.
 */
@Composable
fun FloatingTerminal(
    session: AGSSession,
    target: ConvTarget,
    conversationId: Int,
    mockMode: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // A new stream is built only when target or conversationId changes; a change to session or
    // context alone keeps the existing instance.
    val stream = remember(target, conversationId) {
        ConvStream(ctx, session, target, conversationId)
    }
    // A plain array rather than state, so storing the view causes no recomposition. It stays null
    // until the AndroidView factory runs, and snapshots arriving before then are skipped by the
    // safe call.
    val gridHolder = remember { arrayOfNulls<GotmuxGridView>(1) }

    // Keyed on stream and mockMode, so swapping the stream or toggling the mode first runs
    // onDispose for the old pair and then registers again.
    DisposableEffect(stream, mockMode) {
        stream.setOnScreenCells { snap ->
            gridHolder[0]?.applySnapshot(snap, true)
        }
        // In mock mode the callback is still registered, but no connection is opened.
        if (!mockMode) stream.connect()
        onDispose {
            // The callback is detached before disconnecting so that the view stops receiving
            // snapshots from this stream.
            stream.setOnScreenCells(null)
            stream.disconnect()
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val dens = LocalDensity.current
        val maxWpx = with(dens) { maxWidth.toPx() }
        val maxHpx = with(dens) { maxHeight.toPx() }
        val minW = with(dens) { 240.dp.toPx() }
        val minH = with(dens) { 160.dp.toPx() }
        val pad = with(dens) { 6.dp.toPx() }
        // Initial size is 78% of the parent width and 42% of its height. These values are
        // remembered without keys, so later parent size changes do not reset them.
        var wPx by remember { mutableFloatStateOf((maxWpx * 0.78f).coerceAtMost(maxWpx)) }
        var hPx by remember { mutableFloatStateOf((maxHpx * 0.42f).coerceAtMost(maxHpx)) }
        // The panel starts anchored bottom-right with a pad gap. Example: in a 1000 by 2000 px
        // parent at density 1, the size is 780 by 840, so x is 214 and y is 1154.
        var x by remember { mutableFloatStateOf((maxWpx - wPx - pad).coerceAtLeast(0f)) }
        var y by remember { mutableFloatStateOf((maxHpx - hPx - pad).coerceAtLeast(0f)) }

        val shape = RoundedCornerShape(12.dp)
        Box(
            Modifier
                .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                .width(with(dens) { wPx.toDp() })
                .height(with(dens) { hPx.toDp() })
                .clip(shape)
                .background(Color(0xFF0F1217))
                .border(1.dp, Color.White.copy(alpha = 0.28f), shape),
        ) {
            Column(Modifier.fillMaxSize()) {
                // Tay cầm tiêu đề (kéo khung)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .background(Color.White.copy(alpha = 0.10f))
                        .pointerInput(maxWpx, maxHpx, wPx, hPx) {
                            // The gesture keys restart detection when bounds or size change, so
                            // the captured limits stay current. x is clamped to the range 0 to
                            // (maxW minus w), and the upper limit is floored at 0 when the panel
                            // is wider than the parent.
                            detectDragGestures { _, drag ->
                                x = (x + drag.x).coerceIn(0f, (maxWpx - wPx).coerceAtLeast(0f))
                                y = (y + drag.y).coerceIn(0f, (maxHpx - hPx).coerceAtLeast(0f))
                            }
                        },
                ) {
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.align(Alignment.CenterEnd).size(44.dp),
                    ) { Icon(Icons.Default.Close, "Đóng", tint = Color.White) }
                }
                // Vùng lưới terminal
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The factory records the view once, and update re-records it on every
                    // recomposition, so the holder keeps tracking the live view.
                    AndroidView(
                        factory = { f ->
                            GotmuxGridView(f).also { v -> gridHolder[0] = v }
                        },
                        update = { gridHolder[0] = it },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // Chuốt điều chỉnh kích thước (góc dưới-phải)
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(44.dp)
                    .pointerInput(maxWpx, maxHpx, x, y) {
                        // Width may grow only into the room right of x and never below minW. If
                        // less room than minW is left, the upper bound becomes minW. Example: with
                        // maxW 1000 and x 214, width stays between minW and 786.
                        detectDragGestures { _, drag ->
                            wPx = (wPx + drag.x).coerceIn(minW, (maxWpx - x).coerceAtLeast(minW))
                            hPx = (hPx + drag.y).coerceIn(minH, (maxHpx - y).coerceAtLeast(minH))
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.22f))
                        .border(1.dp, Color.White.copy(alpha = 0.45f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A decorative icon with a null contentDescription, so accessibility services
                    // skip it.
                    Icon(Icons.Default.SouthEast, contentDescription = null, modifier = Modifier.size(11.dp), tint = Color.White.copy(alpha = 0.9f))
                }
            }
        }
    }
}
