package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val PTim = Color(0xFFBF5AF2)
private val PHong = Color(0xFFFF375F)

@Composable
private fun BoxWithConstraintsScope.NoiDungLopCham(
    videoW: Double,
    videoH: Double,
    canh: Int,
    wi: Int,
    hi: Int,
    pt: PhanTuUI,
    m: AgsvSuaCloud,
    tLocal: Double,
    hops: List<AgsvCham.Hop>,
    hap: HapticFeedback,
    scope: CoroutineScope,
    density: Density,
    onDoiTen: () -> Unit,
) {
    val gw = constraints.maxWidth.toDouble()
    val gh = constraints.maxHeight.toDouble()
    val r = AgsvCham.rectVideo(videoW, videoH, gw, gh)
    // Scale from video pixels to screen pixels; for example, a 1920-wide video fitted into a 960
    // px rect gives k = 0.5. maxOf keeps a zero videoW from dividing by zero.
    val k = r.w / maxOf(videoW, 1.0)
    Box(
        Modifier.fillMaxSize().testTag("sua-lop-cham")
            .pointerInput(canh, wi, hi, gw, gh) {
                // Chạm chọn phần tử trong khung video; kéo để dời phần tử đang chọn.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val p = pt
                    val rv = AgsvCham.rectVideo(videoW, videoH, gw, gh)
                    // Maps the touch into video coordinates by removing the rect origin and
                    // dividing by k. For example, a touch at x = 500 with rv.x = 20 and k = 0.5
                    // gives x0 = 960.
                    val x0 = (down.position.x - rv.x) / k
                    val y0 = (down.position.y - rv.y) / k
                    // Edges count as hits. When rects overlap, the last matching entry in hops
                    // wins.
                    val trung = hops.lastOrNull {
                        x0 >= it.rect.x && x0 <= it.rect.x + it.rect.w && y0 >= it.rect.y && y0 <= it.rect.y + it.rect.h
                    }
                    // A touch outside every element clears the selection and ends the gesture
                    // without dragging.
                    if (trung == null) {
                        p.sel = null
                        return@awaitEachGesture
                    }
                    // Haptics fire only when the selection changes, so touching the element that
                    // is already selected stays silent.
                    if (p.sel != trung.id) {
                        hap.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        p.sel = trung.id
                    }
                    var dx = 0.0
                    var dy = 0.0
                    // Offsets add up in video units so the committed move does not depend on
                    // screen scale. Each move is consumed.
                    drag(down.id) { change ->
                        val dc = change.positionChange()
                        dx += dc.x / k
                        dy += dc.y / k
                        p.keo = KeoTam(id = trung.id, dx = dx, dy = dy, ts = 1.0, dg = 0.0, vx = null, vy = null)
                        change.consume()
                    }
                    // The drag preview is cleared whether the drag finished or was cancelled.
                    p.keo = null
                    // A tap with no movement never calls dichPhanTu.
                    if (dx != 0.0 || dy != 0.0) {
                        scope.launch { m.dichPhanTu(canh, trung.id, tLocal, dx, dy) }
                    }
                }
            },
    )
    val keyTinh = pt.keo?.id
    // This re-runs only when the dragged id changes, not on every move. When keo becomes null,
    // bong is reset to null.
    LaunchedEffect(keyTinh) {
        // Dựng ảnh bóng của phần tử đang kéo theo kích thước khung.
        pt.bong = pt.keo?.let { m.anhBong(canh, it.id, wi, hi) }
    }

    pt.sel?.let { idSel ->
        hops.firstOrNull { it.id == idSel }?.let { label ->
            val t = pt.keo?.takeIf { it.id == label.id }
            // When nothing is being dragged, the shadow falls back to pt.tinh for the same
            // element.
            val tg = t ?: pt.tinh?.takeIf { it.id == label.id }
            // Ảnh bóng: biến đổi thuần (dx, dy, ts, dg) quanh tâm vật.
            val bm = pt.bong
            if (bm != null && tg != null) {
                Image(
                    bitmap = bm,
                    contentDescription = null,
                    modifier = Modifier.offset { IntOffset(r.x.roundToInt(), r.y.roundToInt()) }.size((r.w / density.density).dp, (r.h / density.density).dp)
                        .graphicsLayer {
                            // The pivot is a fraction of the whole video frame. For example, tam
                            // (960, 540) in a 1920x1080 video gives (0.5, 0.5).
                            transformOrigin = TransformOrigin((label.tam.first.toDouble() / videoW).toFloat(), (label.tam.second.toDouble() / videoH).toFloat())
                            scaleX = tg.ts.toFloat()
                            scaleY = tg.ts.toFloat()
                            rotationZ = tg.dg.toFloat()
                            translationX = (tg.dx * k).toFloat()
                            translationY = (tg.dy * k).toFloat()
                        }.testTag("sua-keo-bong"),
                )
            }
            // The frame follows only the live drag (t), never pt.tinh.
            val sc = t?.ts ?: 1.0
            val xoay = label.rect.w * sc * k
            val coXoay = label.rect.h * sc * k
            // The centre is the rect midpoint plus the drag offset, converted to screen pixels.
            val cx = r.x + (label.rect.midX + (t?.dx ?: 0.0)) * k
            val cy = r.y + (label.rect.midY + (t?.dy ?: 0.0)) * k
            // Khung chọn đặt giữa tại tâm phần tử, xoay theo góc.
            Box(
                Modifier.offset { IntOffset((cx - xoay / 2).roundToInt(), (cy - coXoay / 2).roundToInt()) }.size((xoay / density.density).dp, (coXoay / density.density).dp)
                    .graphicsLayer {
                        // The pivot is relative to the element rect. maxOf guards against a
                        // zero-size rect.
                        transformOrigin = TransformOrigin(
                            ((label.tam.first.toDouble() - label.rect.x) / maxOf(label.rect.w, 1.0)).toFloat(),
                            ((label.tam.second.toDouble() - label.rect.y) / maxOf(label.rect.h, 1.0)).toFloat(),
                        )
                        // The element's own angle plus the drag rotation.
                        rotationZ = (label.goc + (t?.dg ?: 0.0)).toFloat()
                    }
                    .border(2.dp, PTim, RoundedCornerShape(3.dp)).testTag("sua-khung-chon"),
            )
            // Hai vạch hồng xuyên khung video (vx dọc, vy ngang).
            t?.vx?.let { vxs ->
                Box(
                    Modifier.offset { IntOffset((r.x + vxs * k).roundToInt(), r.y.roundToInt()) }.width(1.dp).height((r.h / density.density).dp).background(PHong),
                )
            }
            // Guides appear only during a drag whose vx or vy is set.
            t?.vy?.let { vys ->
                Box(
                    Modifier.offset { IntOffset(r.x.roundToInt(), (r.y + vys * k).roundToInt()) }.height(1.dp).width((r.w / density.density).dp).background(PHong),
                )
            }
        }
    }

    // Tên hiện tại (chip nổi góc trên trái) — chạm để đổi tên.
    val ten = tenHienTai(m, canh, pt)
    Row(
        Modifier.offset { IntOffset((r.x + 6.dp.toPx()).roundToInt(), (r.y + 6.dp.toPx()).roundToInt()) }.clip(RoundedCornerShape(50)).background(Color(0xF02C2C30))
            .clickable { hap.performHapticFeedback(HapticFeedbackType.LongPress); onDoiTen() }
            .padding(horizontal = 8.dp, vertical = 4.dp).semantics { contentDescription = "Tên: $ten" }.testTag("xvid-ten-chip"),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Movie shows while nothing is selected; otherwise Label.
        Icon(if (pt.sel == null) Icons.Filled.Movie else Icons.Filled.Label, null, Modifier.size(12.dp), tint = Color.White)
        Text(ten, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
