/*
 * Draws the tour's visual layer over the whole screen from the state held in TourEngine: a soft
 * glow ring around the highlighted element, a spotlight around the pressed element, and a tapping
 * hand icon near the finger target. Element frames come from TourEngine in window coordinates. The
 * root Box records its own window position in origin, and every rectangle is shifted by it before
 * drawing. The overlay also gives the engine a haptic tap callback and the root view height. It
 * cancels the tour on Back, on ON_STOP, and when it leaves composition.
 */
package com.selvalio.ags.ui.tour

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.roundToInt

/**
 * The single accent colour for every tour shape. Only the alpha changes: 0.25 for the glow and
 * plain fill, 0.35 for the tab fill, and full for strokes.
 */
private val ACCENT = Color(0xFF0A84FF)

/**
 * Lớp phủ của tour:
 *  - spotlight quanh ô đang được nhấn (pressed);
 *  - vòng phát sáng quanh ô được làm nổi (highlighted);
 *  - biểu tượng chỉ tay (TouchApp) gõ nhẹ cạnh ô `fingerRect`.
 * Đo toạ độ các ô nằm ở [TourEngine].
 */
@Composable
fun TourOverlay() {
    val view = LocalView.current
    val haptic = LocalHapticFeedback.current

    // haptic: engine gọi cú gõ nhẹ này qua tap.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the callback is registered once per entry into composition and keeps
        // the haptic instance from that first composition.
        TourEngine.tap = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
    }

    // Khi tour đang chạy, nút Back đóng tour.
    BackHandler(enabled = TourEngine.running) { TourEngine.cancel() }

    // Huỷ tour khi màn hình bị dừng (ON_STOP) hoặc khi lớp phủ rời khỏi cây giao diện.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner. If the owner changes, onDispose runs first, so the old observer is
    // removed and the tour is cancelled before a new observer is attached.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) TourEngine.cancel()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            TourEngine.cancel()
        }
    }

    // engine đo toạ độ cửa sổ; lớp phủ vẽ theo toạ độ cục bộ của chính nó, nên
    // trừ đi gốc của lớp phủ.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // Kept outside any draw scope because the finger offsets below convert dp to px during
    // composition.
    val dg = LocalDensity.current

    Box(
        Modifier.fillMaxSize().onGloballyPositioned { c ->
            origin = c.positionInWindow()
            // Runs on every layout pass, so the engine's screen height is refreshed after rotation
            // or resize, in raw pixels of the root view.
            TourEngine.screenH = view.rootView.height.toFloat()
        },
    ) {
        val target = TourEngine.pressed
        val lit = TourEngine.highlighted
        // ô đang được nhấn và ô đang được làm nổi.
        val targetRect = if (target != null) TourEngine.frame(target) else null
        val litRect = if (lit != null) TourEngine.frame(lit) else null

        // vòng phát sáng cho ô được làm nổi.
        litRect?.let { r -> GlowRing(frame = r.translate(-origin.x, -origin.y)) }

        // spotlight quanh ô đang được nhấn.
        if (targetRect != null) {
            Canvas(Modifier.fillMaxSize()) {
                targetRect?.translate(-origin.x, -origin.y)?.let { r ->
                    if (target?.startsWith("tab.") == true) {
                        // tab: viền bo tròn quanh thẻ tab, nằm ngoài thẻ để không che nhãn.
                        val pad = 3.dp.toPx()
                        val er = r.inflate(0f)
                        // Example at density 2: an 80×40 px tab gets a 6 px vertical pad and a 10
                        // px horizontal pad. That gives a 100×52 px rect, and a radius of half its
                        // height (26 px) makes the ends fully round.
                        val tabRect = Rect(er.left - 5.dp.toPx(), er.top - pad, er.right + 5.dp.toPx(), er.bottom + pad)
                        val radius = androidx.compose.ui.geometry.CornerRadius(tabRect.height / 2f)
                        drawRoundRect(
                            color = ACCENT.copy(alpha = 0.35f),
                            topLeft = tabRect.topLeft,
                            size = tabRect.size,
                            cornerRadius = radius,
                        )
                        // Drawn after the fill so the 2dp stroke sits on top of it.
                        drawRoundRect(
                            color = ACCENT,
                            topLeft = tabRect.topLeft,
                            size = tabRect.size,
                            cornerRadius = radius,
                            style = Stroke(2.dp.toPx()),
                        )
                    } else {
                        // No stroke here, and the fill covers the element itself at 25% alpha with
                        // a fixed 10dp radius.
                        drawRoundRect(
                            color = ACCENT.copy(alpha = 0.25f),
                            topLeft = r.topLeft,
                            size = r.size,
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(10.dp.toPx()),
                        )
                    }
                }
            }
        }

        // biểu tượng chỉ tay cạnh tâm ô `fingerRect`.
        TourEngine.fingerRect?.let { id ->
            // gõ hai cú mỗi khi có ô mới.
            val hit = remember(id) { Animatable(0f) }
            // A new id cancels the running sequence and starts a new one. Two taps of 220 ms down
            // and 220 ms up take 880 ms in total, ending with hit at 0.
            LaunchedEffect(id) {
                repeat(2) {
                    hit.animateTo(1f, tween(220)); hit.animateTo(0f, tween(220))
                }
            }
            // icon phóng to dần khi xuất hiện (0.4→1).
            val pop = remember(id) { Animatable(0.4f) }
            LaunchedEffect(id) { pop.animateTo(1f, tween(200)) }
            val c = id.center
            // lệch khỏi tâm ô, dịch theo nhịp gõ.
            val dx = with(dg) { (-14).dp.toPx() + (6.dp.toPx() * (1f - hit.value)) }
            val dy = with(dg) { (-2).dp.toPx() + (8.dp.toPx() * (1f - hit.value)) }
            Icon(
                Icons.Filled.TouchApp,
                contentDescription = null,
                modifier = Modifier
                    .offset { IntOffset((c.x - origin.x + dx).roundToInt(), (c.y - origin.y + dy).roundToInt()) }
                    .size(38.dp)
                    .scale(pop.value)
                    .alpha(pop.value),
                tint = Color.White,
            )
        }
    }
}

/**
 * frame must already be in the overlay's local coordinates. The ring pulses forever while it stays
 * in composition.
 */
@Composable
private fun GlowRing(frame: Rect) {
    // nhịp phát sáng: độ dày viền ngoài dao động 2↔10 px, qua lại liên tục.
    val glow by rememberInfiniteTransition(label = "tour-glow").animateFloat(
        initialValue = 2f, targetValue = 10f,
        animationSpec = infiniteRepeatable(tween(400), RepeatMode.Reverse),
        label = "r",
    )
    // viền ngoài thở theo `glow`, viền trong cố định 3dp.
    Canvas(Modifier.fillMaxSize()) {
        // Inflating by 4dp keeps both strokes clear of the element's own edges.
        val r = frame.inflate(4.dp.toPx())
        // The outer rect grows by glow on every side, and its stroke is glow wide. At glow 10 px
        // it spreads 10 px beyond r with a radius of 10dp plus 10 px. At glow 2 px it nearly hugs
        // r.
        drawRoundRect(
            ACCENT.copy(alpha = 0.25f),
            topLeft = r.topLeft - Offset(glow, glow),
            size = Size(r.width + 2f * glow, r.height + 2f * glow),
            cornerRadius = CornerRadius(10.dp.toPx() + glow),
            style = Stroke(width = glow),
        )
        // The solid inner ring never animates, so the element stays clearly marked at the thin end
        // of the pulse.
        drawRoundRect(
            ACCENT,
            topLeft = r.topLeft,
            size = r.size,
            cornerRadius = CornerRadius(10.dp.toPx()),
            style = Stroke(width = 3.dp.toPx()),
        )
    }
}
