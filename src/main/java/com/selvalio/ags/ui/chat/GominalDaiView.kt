/*
 * Hosts a GominalLongCanvasView inside Compose through AndroidView and passes every caller
 * callback on to it. It then draws two overlays driven by state that the view reports back: a chip
 * at the bottom, and a centered notice when the view reports a host error. GominalDaiView owns the
 * view reference, the chip text and the error string as remembered state. The view writes the last
 * two through setOnChipChanged and setOnHostCuChanged, and each change recomposes the overlays. A
 * LaunchedEffect keyed on the view and debugShot can feed scripted frames into the view once it
 * exists. GominalChipSaoChoi renders the chip, optionally with a rotating sweep-gradient stroke
 * around its capsule border.
 */
package com.selvalio.ags.ui.chat

import android.graphics.Matrix
import android.graphics.SweepGradient
import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selvalio.ags.chat.gominal.GominalKhungDai
import com.selvalio.ags.chat.gominal.GominalVuot
import kotlinx.coroutines.delay

/**
 * Khung dài Gominal: nhúng [GominalLongCanvasView] vào Compose, hiện chip
 * về đáy và thông báo khi host cũ cần cập nhật.
 */
@Composable
fun GominalDaiView(
    cungMode: Boolean,
    followBottom: Boolean = true,
    onViewReady: (GominalLongCanvasView) -> Unit,
    onXinKhung: (hang: String, cot: Int) -> Unit,
    onBanhXe: (hang: String, cot: Int) -> Unit,
    onPhim: ((String) -> Unit)? = null,
    onUserScrolledUp: (() -> Unit)? = null,
    onReachedBottom: (() -> Unit)? = null,
    /** Gọi khi người dùng chạm chip, trước khi view cuộn về đáy. */
    onVeDay: (() -> Unit)? = null,
    onTypedBytes: (ByteArray) -> Unit,
    onRequestFocus: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenPath: (sessionId: String, path: String) -> Unit,
    /**
     * Kịch bản QA: "bottom", "hostcu" hoặc "chip" (không phân biệt hoa
     * thường). Null, rỗng hay giá trị khác thì bỏ qua.
     */
    debugShot: String? = null,
    modifier: Modifier = Modifier,
) {
    // Holds the view created by the factory so the LaunchedEffect and the chip click can reach it.
    // It stays null until the factory runs, which is why both readers bail out on null.
    val viewRef = remember { mutableStateOf<GominalLongCanvasView?>(null) }

    // Chữ chip do view báo về qua setOnChipChanged.
    val chipText = remember { mutableStateOf("") }

    // Lỗi host cũ do view báo về; khác null thì hiện thông báo thay cho chip.
    val hostCuLoi = remember { mutableStateOf<String?>(null) }

    // Children stack in declaration order, so the chip and the host notice are drawn over the
    // canvas.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF0B1020))
            .testTag("khung gominal trong khung GoTMUX")
            .semantics { contentDescription = "Khung dài Gominal" },
    ) {
        // The factory builds the view once, and update runs right after it and again on later
        // recompositions. So every setter and onViewReady runs more than once for the same view,
        // and the receivers must accept repeated calls.
        AndroidView(
            factory = { ctx ->
                GominalLongCanvasView(ctx).also { view ->
                    viewRef.value = view
                    view.setCungMode(cungMode)
                    view.setFollowBottom(followBottom)
                    view.setOnXinKhung(onXinKhung)
                    view.setOnBanhXe(onBanhXe)
                    view.setOnPhim(onPhim)
                    view.setOnUserScrolledUp(onUserScrolledUp)
                    view.setOnReachedBottom(onReachedBottom)
                    view.setOnTypedBytes(onTypedBytes)
                    view.setOnRequestFocus(onRequestFocus)
                    view.setOnOpenUrl(onOpenUrl)
                    view.setOnOpenPath(onOpenPath)
                    // These listeners write into Compose state, which recomposes the chip and
                    // notice branches below whenever the view reports a change.
                    view.setOnChipChanged { chipText.value = it }
                    view.setOnHostCuChanged { hostCuLoi.value = it }
                    onViewReady(view)
                }
            },
            update = {
                // Đắp lại các liên kết mỗi lần recompose.
                viewRef.value = it
                it.setCungMode(cungMode)
                it.setFollowBottom(followBottom)
                it.setOnXinKhung(onXinKhung)
                it.setOnBanhXe(onBanhXe)
                it.setOnPhim(onPhim)
                it.setOnUserScrolledUp(onUserScrolledUp)
                it.setOnReachedBottom(onReachedBottom)
                it.setOnTypedBytes(onTypedBytes)
                it.setOnRequestFocus(onRequestFocus)
                it.setOnOpenUrl(onOpenUrl)
                it.setOnOpenPath(onOpenPath)
                it.setOnChipChanged { chữ -> chipText.value = chữ }
                it.setOnHostCuChanged { lỗi -> hostCuLoi.value = lỗi }
                onViewReady(it)
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Chạy kịch bản QA theo debugShot khi view sẵn sàng.
        val khung = viewRef.value
        // Keyed on the view and debugShot, the effect starts again when the view first appears or
        // the scenario changes. Starting again cancels a running "chip" script, for example while
        // it is suspended in its delay.
        LaunchedEffect(khung, debugShot) {
            // Re-reads viewRef. A null view, which is the state before the factory has run, ends
            // the effect without doing anything.
            val view = viewRef.value ?: return@LaunchedEffect
            when (debugShot?.lowercase().orEmpty()) {
                "bottom" -> {
                    // Every scenario resets first so its fixture frames are not mixed with rows
                    // already held by the view.
                    view.reset()
                    view.nhan(GominalDemoFixture.khung500())
                }
                "hostcu" -> {
                    view.reset()
                    // Feeds a single Goi with subcommand "gominal_loi" and a loi text instead of
                    // row data.
                    view.nhan(
                        GominalKhungDai.Goi(
                            type = "gominal_loi",
                            loi = "Host cũ cần cập nhật để dùng Gominal.",
                        ),
                    )
                }
                "chip" -> {
                    view.reset()
                    view.nhan(GominalDemoFixture.khung500())
                    // Suspends 250 ms between loading the fixture and scrolling. If the keys
                    // change during this wait, the coroutine is cancelled and the remaining steps
                    // never run.
                    delay(250)
                    // Dứt dính đáy trước rồi mới cuộn lên và đẩy chữ mới.
                    view.setFollowBottom(false)
                    view.scrollToRow(220)
                    view.nhan(GominalDemoFixture.doiChuMoi500())
                }
            }
        }

        // Chip dưới đáy khung; ẩn khi đang hiện lỗi host cũ.
        val chip = chipText.value
        // An empty string is the hidden state and matches the initial value, so the chip appears
        // only after the view reports text and while no host error is set.
        if (chip.isNotEmpty() && hostCuLoi.value == null) {
            // If kieuChip returns "moi", the chip gets a lime fill, black text and the animated
            // border. Any other result gives a dark fill with lime text and no border.
            val saoChoi = GominalVuot.kieuChip(chip) == "moi"
            // Remembered per onVeDay, so the lambda is rebuilt only when that callback changes. It
            // reads viewRef at click time and so always targets the current view.
            val onClickVeDay: () -> Unit = remember(onVeDay) {
                {
                    // The caller's callback runs before veDay(true). If the view is null at that
                    // moment, only the callback runs.
                    onVeDay?.invoke()
                    viewRef.value?.veDay(true)
                }
            }
            GominalChipSaoChoi(
                text = chip,
                saoChoi = saoChoi,
                onClick = onClickVeDay,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 10.dp),
            )
        }

        // A non-null hostCuLoi shows this centered card over the canvas, and the same value hides
        // the chip above.
        hostCuLoi.value?.let { lyDo ->
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 24.dp)
                    .widthIn(max = 320.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF151C2E))
                    .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Gominal chưa sẵn sàng",
                    color = Color(0xFF93C5FD),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The reason reported by the view sits between a fixed title and a fixed
                // instruction line.
                Text(
                    text = lyDo,
                    modifier = Modifier.testTag("chữ host cũ cần cập nhật ở cửa gominal"),
                    color = Color(0xFFE5E7EB),
                    fontSize = 13.5.sp,
                    lineHeight = 19.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "Hãy cập nhật AGS trên máy chủ rồi mở lại cuộc chat, hoặc chuyển về GoTMUX trong menu ⚙.",
                    color = Color(0xFF9CA3AF),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Chip dưới đáy khung gominal.
 *
 * Khi [saoChoi], một nét sao chổi quét quanh viền và lặp vô hạn; nếu hệ
 * thống tắt hoạt ảnh thì viền được vẽ trắng tĩnh. Khung viền lấy từ
 * GominalChipSpecs.
 */
@Composable
private fun GominalChipSaoChoi(
    text: String,
    saoChoi: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reads the global animator duration scale with a default of 1f, and only an exact 0f counts
    // as reduced motion. If the read throws, runCatching falls back to false. The result is
    // remembered per context, so a change to the setting while the chip is shown is not picked up.
    val context = LocalContext.current
    val reduceMotion = remember(context) {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
    // A 999.dp corner is clamped to half the chip's height, which gives a full capsule at any
    // size.
    val shape = RoundedCornerShape(999.dp)
    // The angle runs linearly from 0 to 360 over 2200 ms and then restarts, so at 550 ms it is 90.
    // Reading .value during composition recomposes the chip every frame. Because the transition is
    // created only inside this branch, toggling saoChoi or reduceMotion removes it from or adds it
    // to composition, and the angle starts again at 0.
    val angle = if (saoChoi && !reduceMotion) {
        rememberInfiniteTransition(label = "gominalComet")
            .animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 2_200, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "gominalCometAngle",
            )
            .value
    } else {
        0f
    }
    // One Matrix is kept across frames. setRotate replaces its whole contents on each draw, so no
    // earlier rotation carries over.
    val shaderMatrix = remember { Matrix() }
    // Without saoChoi, no border is drawn at all.
    val borderMod = if (saoChoi) {
        Modifier.drawWithContent {
            // The content is drawn first so the stroke paints over the fill and the text.
            drawContent()
            // At a density of 3, the 2.dp stroke is 6 px.
            val stroke = 2.dp.toPx()
            // Khung viền viên thuốc: [trái, trên, rộng, cao, bán kính góc].
            val inset = GominalChipSpecs.capsuleStrokeRect(size.width, size.height, stroke)
            // capsuleStrokeRect returns five values: left, top, width, height and corner radius,
            // in that order.
            val tl = Offset(inset[0], inset[1])
            val sz = Size(inset[2], inset[3])
            val rad = CornerRadius(inset[4], inset[4])
            val strokeStyle = Stroke(width = stroke)
            // With reduced motion, the border is a plain white stroke, and the angle stays 0.
            if (reduceMotion) {
                drawRoundRect(
                    color = Color.White,
                    topLeft = tl,
                    size = sz,
                    cornerRadius = rad,
                    style = strokeStyle,
                )
            } else {
                val centerX = size.width / 2f
                val centerY = size.height / 2f
                // The gradient is centered on the chip. Its first two stops have zero alpha, and
                // it blends toward COMET_COLOR_WHITE from 0.75 to 1, so only the last quarter of
                // the turn is visible, brightening toward its end. A new shader is built on every
                // draw.
                val shader = SweepGradient(
                    centerX,
                    centerY,
                    intArrayOf(
                        0x00FFFFFF,
                        0x00FFFFFF,
                        GominalChipSpecs.COMET_COLOR_WHITE,
                    ),
                    floatArrayOf(0f, 0.75f, 1f),
                )
                // Rotating the shader around the chip center by matrixRotateDeg(angle) moves the
                // visible arc around the border as the angle advances.
                shaderMatrix.setRotate(GominalChipSpecs.matrixRotateDeg(angle), centerX, centerY)
                shader.setLocalMatrix(shaderMatrix)
                drawRoundRect(
                    brush = ShaderBrush(shader),
                    topLeft = tl,
                    size = sz,
                    cornerRadius = rad,
                    style = strokeStyle,
                )
            }
        }
    } else {
        Modifier
    }
    // Nền sáng với chữ đen khi có chữ mới; nền đen mờ khi chỉ về đáy.
    val bgColor = if (saoChoi) Color(0xFFB5F23D) else Color.Black.copy(alpha = 0.85f)
    val textColor = if (saoChoi) Color(0xFF000000) else Color(0.66f, 0.88f, 0.15f)
    // clip comes before background so the fill follows the capsule. borderMod comes after
    // background so the stroke lies on top of the fill. clickable comes before padding so the
    // padding is part of the touch area.
    Box(
        modifier = modifier
            .clip(shape)
            .background(bgColor)
            .then(borderMod)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .then(
                if (saoChoi) {
                    // Each chip kind gets its own test tag, so tests can tell the two chips apart.
                    Modifier.testTag("chip có chữ mới ở gominal")
                } else {
                    Modifier.testTag("chip về đáy ở gominal")
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
