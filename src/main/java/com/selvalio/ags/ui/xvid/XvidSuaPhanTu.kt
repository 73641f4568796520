/*
 * Compose UI for editing the elements placed over a video frame: a touch layer that hit-tests and
 * drags elements, chip rows that list the elements and the actions for the selected one, and
 * dialogs or sheets for text, name and position. Every piece shares one PhanTuUI. Its sel holds
 * the selected id, keo the live drag, bong the drag's ghost bitmap, and suaChu, doiTen, viTri and
 * luoi are flags or modes that chips set and dialogs clear. Most edits leave as AgsvLenhUI lists
 * through m.lenh.guiLenh; a finished drag instead calls m.dichPhanTu. Element geometry is kept in
 * video units and multiplied by a scale k to get pixels.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Title
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.util.fmtUS
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Colour of the selection frame, of the selected chip in ChipPhanTu, and of its tinted background.
 */
private val PTim = Color(0xFFBF5AF2)
/**
 * Colour of the vertical and horizontal guide lines drawn while an element is dragged.
 */
private val PHong = Color(0xFFFF375F)

/**
 * Touch overlay and selection graphics over the video area, which fills this box's constraints.
 * AgsvCham.rectVideo places the video inside the box, and k converts video units to pixels. For
 * example, a 1920-wide video shown 1080 px wide gives k = 0.5625. Hit rects, centres and drag
 * offsets are all in video units, so each is multiplied by k and then shifted by r.x or r.y before
 * drawing.
 */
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
    // Constraints are in pixels, so gw, gh and every value derived from r are pixels, not dp.
    val gw = constraints.maxWidth.toDouble()
    val gh = constraints.maxHeight.toDouble()
    val r = AgsvCham.rectVideo(videoW, videoH, gw, gh)
    // maxOf guards against a zero video width, which would otherwise make k infinite.
    val k = r.w / maxOf(videoW, 1.0)
    // The pointerInput block below lives across recompositions and restarts only when its keys
    // change. These updated-state holders let it read the latest hops and tLocal without
    // restarting the gesture loop.
    val hopsMoi by rememberUpdatedState(hops)
    val tLocalMoi by rememberUpdatedState(tLocal)
    Box(
        Modifier.fillMaxSize().testTag("sua-lop-cham")
            .pointerInput(canh, wi, hi, gw, gh) {
                // Chạm chọn phần tử trong khung video; kéo để dời phần tử đang chọn.
                awaitEachGesture {
                    // requireUnconsumed = false lets the overlay see touches even when another
                    // handler has already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val p = pt
                    // Converts the touch from overlay pixels to video units. A touch at rv.x + 540
                    // with k = 0.5625 gives x0 = 960.
                    val rv = AgsvCham.rectVideo(videoW, videoH, gw, gh)
                    val x0 = (down.position.x - rv.x) / k
                    val y0 = (down.position.y - rv.y) / k
                    // lastOrNull picks the last hop in list order whose rect contains the point,
                    // so that hop wins where rects overlap. Edges count as inside.
                    val trung = hopsMoi.lastOrNull {
                        x0 >= it.rect.x && x0 <= it.rect.x + it.rect.w && y0 >= it.rect.y && y0 <= it.rect.y + it.rect.h
                    }
                    // A tap on empty video clears the selection and ends this gesture, so no drag
                    // is tracked.
                    if (trung == null) {
                        p.sel = null
                        return@awaitEachGesture
                    }
                    // Haptic feedback fires only when the selection actually changes. Pressing the
                    // already-selected element again starts a drag silently.
                    if (p.sel != trung.id) {
                        hap.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        p.sel = trung.id
                    }
                    // The drag offset accumulates in video units from the first down, so each
                    // KeoTam carries the total movement, not the per-event delta.
                    var dx = 0.0
                    var dy = 0.0
                    drag(down.id) { change ->
                        val dc = change.positionChange()
                        dx += dc.x / k
                        dy += dc.y / k
                        // A plain move: scale 1, no rotation and no guide lines. keo drives the
                        // live ghost and frame until the drag ends.
                        p.keo = KeoTam(id = trung.id, dx = dx, dy = dy, ts = 1.0, dg = 0.0, vx = null, vy = null)
                        change.consume()
                    }
                    // keo is cleared whether the drag ends normally or is cancelled, so the ghost
                    // and the drag frame always disappear.
                    p.keo = null
                    // A tap without movement sends nothing. Otherwise the whole offset is
                    // committed once, at the latest tLocal, on the passed-in scope so the call
                    // outlives this gesture.
                    if (dx != 0.0 || dy != 0.0) {
                        scope.launch { m.dichPhanTu(canh, trung.id, tLocalMoi, dx, dy) }
                    }
                }
            },
    )
    // Keyed on the dragged id rather than on keo itself, so the ghost bitmap is fetched once per
    // drag, not on every move. When the drag ends the key becomes null, the effect reruns and bong
    // is reset to null.
    val keyTinh = pt.keo?.id
    LaunchedEffect(keyTinh) {
        // Dựng ảnh bóng của phần tử đang kéo theo kích thước khung.
        pt.bong = pt.keo?.let { m.anhBong(canh, it.id, wi, hi) }
    }

    // Selection graphics draw only when the selected id is among the current hops. A selection
    // whose hop has vanished shows nothing.
    pt.sel?.let { idSel ->
        hops.firstOrNull { it.id == idSel }?.let { label ->
            val t = pt.keo?.takeIf { it.id == label.id }
            // t is the live drag of this element only. tg falls back to pt.tinh, so the ghost can
            // also follow a transform held in tinh when no drag is running.
            val tg = t ?: pt.tinh?.takeIf { it.id == label.id }
            // Ảnh bóng: biến đổi thuần (dx, dy, ts, dg) quanh tâm vật.
            val bm = pt.bong
            // The ghost covers the whole video rect. Its transform origin is the element centre as
            // a fraction of the video size, so scale and rotation pivot on the element. The
            // offsets are multiplied by k because tg is in video units.
            if (bm != null && tg != null) {
                Image(
                    bitmap = bm,
                    contentDescription = null,
                    modifier = Modifier.offset { IntOffset(r.x.roundToInt(), r.y.roundToInt()) }.size((r.w / density.density).dp, (r.h / density.density).dp)
                        .graphicsLayer {
                            transformOrigin = TransformOrigin((label.tam.first.toDouble() / videoW).toFloat(), (label.tam.second.toDouble() / videoH).toFloat())
                            scaleX = tg.ts.toFloat()
                            scaleY = tg.ts.toFloat()
                            rotationZ = tg.dg.toFloat()
                            translationX = (tg.dx * k).toFloat()
                            translationY = (tg.dy * k).toFloat()
                        }.testTag("sua-keo-bong"),
                )
            }
            // The frame follows only the live drag t, not tinh. Without a drag it uses scale 1 and
            // the element's stored rect and angle.
            val sc = t?.ts ?: 1.0
            // Frame size in pixels. A rect 200 video units wide at scale 1.5 and k = 0.5 gives a
            // 150 px frame.
            val xoay = label.rect.w * sc * k
            val coXoay = label.rect.h * sc * k
            // Frame centre in pixels: the rect midpoint plus the drag offset, scaled by k and
            // shifted by the video origin.
            val cx = r.x + (label.rect.midX + (t?.dx ?: 0.0)) * k
            val cy = r.y + (label.rect.midY + (t?.dy ?: 0.0)) * k
            // Khung chọn đặt giữa tại tâm phần tử, xoay theo góc.
            Box(
                Modifier.offset { IntOffset((cx - xoay / 2).roundToInt(), (cy - coXoay / 2).roundToInt()) }.size((xoay / density.density).dp, (coXoay / density.density).dp)
                    .graphicsLayer {
                        // Pivot as a fraction of the frame: the element's tam point relative to
                        // its rect. maxOf keeps a zero-size rect from dividing by zero.
                        transformOrigin = TransformOrigin(
                            ((label.tam.first.toDouble() - label.rect.x) / maxOf(label.rect.w, 1.0)).toFloat(),
                            ((label.tam.second.toDouble() - label.rect.y) / maxOf(label.rect.h, 1.0)).toFloat(),
                        )
                        // The frame is rotated by the stored angle goc plus any extra rotation dg
                        // from the drag.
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
            // vy is a video-unit y position; the line spans the full video width at r.y + vy·k.
            t?.vy?.let { vys ->
                Box(
                    Modifier.offset { IntOffset(r.x.roundToInt(), (r.y + vys * k).roundToInt()) }.height(1.dp).width((r.w / density.density).dp).background(PHong),
                )
            }
        }
    }

    // Tên hiện tại (chip nổi góc trên trái) — chạm để đổi tên.
    val ten = tenHienTai(m, canh, pt) ?: ""
    // The chip sits 6 dp inside the video's top-left corner, not the box's, so it stays on the
    // picture when the video is letterboxed.
    Row(
        Modifier.offset { IntOffset((r.x + 6.dp.toPx()).roundToInt(), (r.y + 6.dp.toPx()).roundToInt()) }.clip(RoundedCornerShape(50)).background(Color(0xF02C2C30))
            .clickable { hap.performHapticFeedback(HapticFeedbackType.LongPress); onDoiTen() }
            .padding(horizontal = 8.dp, vertical = 4.dp).semantics { contentDescription = "Tên: $ten" }.testTag("xvid-ten-chip"),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon shows whether the name belongs to the selected element or, with nothing
        // selected, to what tenHienTai returns when sel is null.
        Icon(if (pt.sel == null) Icons.Filled.Movie else Icons.Filled.Label, null, Modifier.size(12.dp), tint = Color.White)
        Text(ten, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Formats a number with one decimal place through fmtUS.
 */
internal fun fmtUS1(v: Double): String = fmtUS("%.1f", v)

// Name of the selected element (or its id when it has none), else the name of the canvas.
fun tenHienTai(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI): String? {
    // The return inside let leaves tenHienTai itself, so the lookup in tenCanh runs only when
    // nothing is selected.
    pt.sel?.let { return AgsvLenhAp.tenDay(m.duAn)[it] ?: it }
    return AgsvLenhAp.tenCanh(m.duAn, canh)
}

/**
 * Horizontally scrolling row with one chip for each hop of the current canh. Tapping a chip
 * toggles the selection.
 */
@Composable
fun ChipPhanTu(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    val hops = cacHop(m, canh, pt)
    // With no hops the row takes no space at all.
    if (hops.isEmpty()) return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (hop in hops) {
            // An id without an item falls back to an empty JSONObject, so the label and keyframe
            // count still resolve, to an empty text and zero keyframes.
            val it = itemCua(m, canh, hop.id) ?: JSONObject()
            val co = AgsvItem.dsItem(it.opt("kf")).size
            // "chu" items show the first 10 characters of their "t" text, and other types show a
            // fixed word. A keyframe count is appended when non-zero: text "Xin chào bạn" with 3
            // keyframes gives "Xin chào b ◆3".
            val nhan = (when (hop.loai) { "chu" -> AgsvItem.s(it, "t").take(10)
                "sticker" -> "Sticker"; else -> "Hình" }) + (if (co == 0) "" else " ◆$co")
            val dangChon = pt.sel == hop.id
            val tint = if (dangChon) PTim else Color(0xFFAEAEB2)
            Row(Modifier.clip(RoundedCornerShape(6.dp))
                    .background(if (dangChon) PTim.copy(alpha = .25f) else Color(0x29787880))
                    .clickable(onClick = remember(pt, dangChon, hop) { { pt.sel = if (dangChon) null else hop.id } })
                    .padding(horizontal = 7.dp, vertical = 3.dp).testTag("sua-chip-pt-${hop.id}"),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(if (hop.loai == "chu") Icons.Filled.TextFields else Icons.Filled.Photo, null,
                    Modifier.size(12.dp), tint = tint)
                Text(nhan, color = tint, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

private val PDo = Color(0xFFFF453A)

/** Dải nút hành động cho phần tử đang chọn. */
@Composable
fun ChipKhiChon(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    // A locked chip (khoa != null) shows the reason instead of running its action.
    @Composable
    fun chip(t: String, icon: ImageVector, mau: Color = LocalContentColor.current, khoa: String? = null, f: () -> Unit) {
        Column(
            Modifier.clip(RoundedCornerShape(10.dp)).background(Color(khoa?.let { 0xFF101820 } ?: 0xFF17232D)).clickable {
                if (khoa != null) {
                    agsvToastLoi(khoa)
                } else f()
            }.padding(vertical = 8.dp, horizontal = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, t, tint = if (khoa != null) Color(0xFF6B7785) else mau, modifier = Modifier.size(22.dp))
            Spacer(Modifier.height(3.dp)); Text(t, color = if (khoa != null) Color(0xFF8A96A3) else Color(0xFFCFE0EE), fontSize = 10.sp)
            khoa?.let { Text("Khóa", color = Color(0xFFFFD60A), fontSize = 8.sp) }
        }
    }

    // The strip renders nothing unless sel is set, its hop is among the current hops, and itemCua
    // finds its item. Any of these missing ends the composable early.
    val id = pt.sel ?: return
    val hop = cacHop(m, canh, pt).firstOrNull { it.id == id } ?: return
    val item = itemCua(m, canh, id) ?: return
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
        .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        chip("Chuyển động", Icons.Filled.AutoFixHigh) { pt.luoi = "cd" }
        val kfN = AgsvItem.dsItem(item.opt("kf")).size
        // The keyframe chip appears only when the item's "kf" list is non-empty, and it shows the
        // count.
        if (kfN > 0) chip("◆ Keyframe $kfN", Icons.Filled.Diamond) { pt.luoi = "kf" }
        if (hop.loai == "chu") {
            chip("Sửa chữ", Icons.Filled.Edit) { pt.suaChu = true }
            // The font, style and animation chips are locked while m.cat has no entry of the
            // matching loai. Animation entries are matched by the "anim_" prefix.
            val font = m.cat.none { it.loai == "font" }
            chip("Font", Icons.Filled.Title,
                khoa = if (font) "Chưa có danh sách font — cần kết nối máy tính, đợi vài giây rồi thử lại." else null,
            ) { pt.luoi = "font" }
            val kieu = m.cat.none { it.loai == "style" }
            chip("Kiểu", Icons.Filled.Brush,
                khoa = if (kieu) "Chưa có danh sách kiểu chữ — cần kết nối máy tính, đợi vài giây rồi thử lại." else null,
            ) { pt.luoi = "kieu" }
            val anim = m.cat.none { it.loai.startsWith("anim_") }
            chip("Hiệu ứng", Icons.Filled.AutoAwesome,
                khoa = if (anim) "Chưa có danh sách hiệu ứng chữ — cần kết nối máy tính, đợi vài giây rồi thử lại." else null,
            ) { pt.luoi = "anim" }
        } else {
            chip("Hiệu ứng", Icons.Filled.AutoAwesome) { pt.luoi = "huh" }
        }
        chip("Vị trí", Icons.Filled.OpenWith) { pt.viTri = true }
        // Duplicating sends nothing when idMay is null or idMoi returns null. Otherwise the new id
        // travels in the command as "id:<new id>".
        chip("Nhân đôi", Icons.Filled.ContentCopy) {
            m.lenh.idMay?.idMoi()?.let {
                m.lenh.guiLenh(listOf(AgsvLenhUI("item.duplicate", id, listOf("id:$it"))))
            }
        }
        chip("Xoay", Icons.Filled.RotateRight) {
            // Rotation step: -15 for "chu" items and 90 for all other types, sent as a plain
            // integer string.
            val x = if (hop.loai == "chu") -15 else 90
            m.lenh.guiLenh(listOf(AgsvLenhUI("item.rotate", id, listOf(x.toString()))))
        }
        // Deletion also clears sel right away, so the strip and the selection graphics stop
        // referring to the removed id.
        chip("Xoá", Icons.Filled.Delete, PDo) {
            m.lenh.guiLenh(listOf(AgsvLenhUI("item.remove", id, emptyList())))
            pt.sel = null
        }
    }
}

/**
 * Accent colour for icons, cursors, nudge buttons and the positive button in the rename sheet.
 */
val PXanh = Color(0xFF0A84FF)

// Chip lệnh: nếu có khoa thì chỉ báo lý do bị khoá, ngược lại chạy onClick.
@Composable
private fun chip(
    text: String, icon: ImageVector, mau: Color = Color.White,
    khoa: String? = null, onClick: () -> Unit
) {
    // A white mau is the default. In that case the icon is tinted PXanh while the text stays
    // white; any other colour is used for both.
    val xanh = mau == Color.White
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x26EBEBF5))
            .clickable { if (khoa != null) AppToast.show(khoa) else onClick() }
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("sua-lenh-$text"),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(15.dp),
            tint = if (xanh) PXanh else mau)
        Text(
            text = text,
            color = mau,
            fontSize = 13.sp
        )
    }
}

// Gửi lệnh item.rotate cho phần tử đã chọn, góc tính từ góc hiện tại với bước 15.
private fun chipKhiChonLambda(cloud: AgsvSuaCloud, id: String, hit: AgsvCham.Hop) {
    // The angle comes from AgsvKeoItem.goc with the hop's current angle and 15.0, and
    // AgsvUIDich.so formats it into the single argument.
    cloud.lenh.guiLenh(listOf(
        AgsvLenhUI("item.rotate", id, listOf(AgsvUIDich.so(AgsvKeoItem.goc(hit.goc, 15.0))))))
}

/**
 * Dialog for editing the text of the selected element; pt.suaChu shows and hides it.
 */
@Composable
fun HopSuaChu(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    // If nothing is selected, the dialog closes itself by clearing suaChu and draws nothing.
    val id = pt.sel ?: run { pt.suaChu = false; return }
    // The draft is keyed on the selected id. It starts from the item's "t" value and resets only
    // when the selection changes, not when the stored text changes.
    val dangHienTai = remember(id) {
        mutableStateOf(AgsvItem.s(itemCua(m, canh, id) ?: JSONObject(), "t"))
    }
    AlertDialog(onDismissRequest = { pt.suaChu = false },
        confirmButton = {
            TextButton(onClick = {
                m.lenh.guiLenh(listOf(AgsvLenhUI("text.set", id, listOf("t:${dangHienTai.value}"))))
                pt.suaChu = false
            }) { Text("Lưu") }
        },
        dismissButton = {
            TextButton(onClick = { pt.suaChu = false }) { Text("Đóng") }
        },
        containerColor = Color(0xFF2C2C2E),
        title = { Text("Chữ", color = Color.White, fontSize = 16.sp) },
        text = {
            Box(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF1C1C1E)).padding(8.dp))
            {
                // The placeholder is drawn first in the same Box, so the text field lies on top of
                // it. The placeholder shows only while the draft is empty.
                if (dangHienTai.value.isEmpty()) Text("Chữ", color = PTer, fontSize = 15.sp)
                BasicTextField(value = dangHienTai.value,
                    onValueChange = { dangHienTai.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("sua-chu-o"),
                    textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                    cursorBrush = SolidColor(PXanh))
            }
        }, modifier = Modifier.testTag("sua-hop-chu"))
}

private val PTer = Color(0x4DEBEBF5)

private val PNenO = Color(0xFF1C1C1E)

/** Bottom sheet for renaming an element; saving sends an "item.name" command. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetDoiTen(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    val cu = tenHienTai(m, canh, pt) ?: ""
    var ten by remember { mutableStateOf(cu) }
    val fr = remember { FocusRequester() }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Trims the input and sends "item.name" only for a non-empty name that differs from the
    // current one. The target is the selected id, or "canh[<index>]" when nothing is selected. The
    // sheet closes in every case, including when nothing is sent.
    fun luu() {
        val t = ten.trim()
        if (t.isNotEmpty() && t != cu) {
            val s = pt.sel
            m.lenh.guiLenh(listOf(AgsvLenhUI("item.name", s ?: "canh[$canh]", listOf(t))))
        }
        pt.doiTen = false
    }

    ModalBottomSheet(
        onDismissRequest = { pt.doiTen = false },
        modifier = Modifier.testTag("xvid-ten-sheet"),
        sheetState = sheetState,
        containerColor = PNenO,
        dragHandle = null,
    ) {
        Column(
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp, top = 4.dp).imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Đổi tên phần tử", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Tên hiện tại: $cu", fontSize = 12.sp, color = Color(0xFF555555))
            OutlinedTextField(
                value = ten,
                onValueChange = { ten = it },
                singleLine = true,
                label = { Text("Tên mới") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { luu() }),
                modifier = Modifier.fillMaxWidth().focusRequester(fr),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    { pt.doiTen = false },
                    shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f),
                    border = BorderStroke(1.dp, Color(0xFF9a3131)),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8a1a1a), contentColor = Color.White),
                ) { Text("HỦY") }
                // The enabled condition matches the check in luu, so the button is disabled
                // exactly when saving would send nothing. Pressing Done on the keyboard is not
                // gated and simply closes the sheet.
                Button(
                    { luu() }, shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.weight(1f),
                    enabled = ten.trim().isNotEmpty() && ten.trim() != cu,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF1f5fa9), disabledContainerColor = Color(0xFFd8e6f7),
                        contentColor = Color.White, disabledContentColor = Color.White.copy(alpha = 0.85f),
                    ),
                ) { Text("LƯU") }
            }
        }
        // runCatching stops the app from crashing if focus cannot be requested when the effect
        // runs.
        LaunchedEffect(Unit) { runCatching { fr.requestFocus() } }
    }
}

/**
 * Nội dung sheet "Đổi tên" trượt lên. Gắn FocusRequester + LaunchedEffect để
 * request focus vào BasicTextField ngay khi composable attach.
 * Nút Huỷ đóng sheet, nút Lưu (hoặc Done trên bàn phím) lưu tên.
 */
@Composable
private fun ColumnScope.sheetDoiTenContent(pt: PhanTuUI, canh: Int, fr: FocusRequester, cu: String, m: AgsvSuaCloud, ten: androidx.compose.runtime.MutableState<String>) {
        NavToi()
        Column(
            Modifier.fillMaxWidth().height(190.dp).navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // canh is shown plus one, so index 0 appears as "Đổi tên cảnh 1".
            Text(
                if (pt.sel != null) "Đổi tên phần tử" else "Đổi tên cảnh ${canh + 1}",
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
            // Field tự vẽ: hộp nền + viền, hiện gợi ý khi tên còn trống.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF2C2C2E))
                    .border(0.5.dp, Color(0x5454545C), RoundedCornerShape(6.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                if (ten.value.isEmpty()) Text("tên (chữ/số/_)", color = PTer, fontSize = 17.sp)
                BasicTextField(
                    value = ten.value,
                    onValueChange = { ten.value = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(fr).testTag("xvid-ten-field"),
                    textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                    keyboardOptions = KeyboardOptions(
                        // Không viết hoa tự động, tắt autoCorrect.
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        sheetDoiTenLuu(cu, m, pt, canh, ten)
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(PXanh)
                )
            }
            // Hai nút cạnh nhau: "Huỷ" trái, "Lưu" phải.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only clears doiTen; no command is sent.
                Text(
                    "Huỷ",
                    color = PXanh, fontSize = 15.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(Color(0x3D787880))
                        .clickable { pt.doiTen = false }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .testTag("xvid-ten-huy")
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "Lưu",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(PXanh)
                        .clickable { sheetDoiTenLuu(cu, m, pt, canh, ten) }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .testTag("xvid-ten-luu")
                )
            }
        }
        // Tự request focus khi composable attach; key Unit nên chỉ chạy 1 lần.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            fr.requestFocus()
        }
    }

private val PSec = Color(0x99EBEBF5)
@Composable
fun SheetViTri(m: AgsvSuaCloud, canh: Int, pt: PhanTuUI) {
    // Each code in the 3×3 grid has a label in ten, so getValue below always finds one.
    val neo = listOf(listOf("tl","t","tr"), listOf("l","c","r"), listOf("bl","b","br"))
    val ten = mapOf("tl" to "↖", "t" to "↑", "tr" to "↗", "l" to "←", "c" to "Giữa", "r" to "→", "bl" to "↙", "b" to "↓", "br" to "↘")
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = remember(pt) { { pt.viTri = false } },
        modifier = Modifier.testTag("sua-sheet-vi-tri"), sheetState = sheetState, containerColor = PNenO,
    ) {
        NavToi()
        // Lưới 3×3 neo (↖↑↗/←Giữa→/↙↓↘ → neo:tl…br) và hàng nút nhích ◀▲▼▶.
        Column(Modifier.fillMaxWidth().heightIn(min = 330.dp).navigationBarsPadding().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            Text("Vị trí", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                neo.forEach { hang -> Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    hang.forEach { dn ->
                        Box(Modifier.weight(1f).heightIn(min = 44.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x3D787880)).clickable(onClick = remember(pt, m, dn) { { pt.sel?.let { m.lenh.guiLenh(listOf(AgsvLenhUI("item.move", it, listOf("neo:$dn")))) }; pt.viTri = false } }).testTag("vi-tri-$dn"), contentAlignment = Alignment.Center) { Text(ten.getValue(dn), color = PXanh, fontSize = 20.sp) }
                    }
                } }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Nhích", color = PSec, fontSize = 13.sp)
                // Each triple pairs an icon with a unit direction. Left is (-1, 0), up is (0, -1)
                // and right is (1, 0); y grows downward. The tags follow the integers, for example
                // "nhich--1-0" for left.
                listOf(Triple(Icons.Filled.ChevronLeft, -1.0, 0.0), Triple(Icons.Filled.ExpandLess, 0.0, -1.0),
                       Triple(Icons.Filled.ExpandMore, 0.0, 1.0), Triple(Icons.Filled.ChevronRight, 1.0, 0.0)).forEach { (ic, ux, uy) ->
                    NutNhich(ic, "nhich-${ux.toInt()}-${uy.toInt()}", remember(pt, m, canh, ux, uy) { { sb: Int -> sheetViTriPick(pt, m, canh, ux, uy, sb) } })
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

// Nút nhích: nhấn gửi một nấc, giữ thì lặp, gui nhận số nấc hiện tại.
@Composable fun NutNhich(icon: ImageVector, tag: String, gui: (Int) -> Unit) {
    // nac counts the steps of the current press and tints the button while it is above zero.
    var nac by remember { mutableIntStateOf(0) }
    val maPham = rememberCoroutineScope()
    Box(Modifier.size(52.dp, 40.dp).clip(RoundedCornerShape(8.dp))
        .background(if (nac > 0) PXanh.copy(alpha = 0.35f) else Color(0x26EBEBF5)).testTag(tag)
        .pointerInput(Unit) { awaitEachGesture {
            // The first step is sent immediately on press, with the count 1.
            awaitFirstDown()
            nac = 1
            gui(nac)
            // Giữ lâu thì lặp, mỗi nhịp tăng thêm một nấc
            val lap = maPham.launch {
                // After 400 ms of holding, the count rises every 60 ms and each new total is sent.
                // A 520 ms hold sends 1, 2, 3 and 4.
                delay(400)
                while (true) {
                    nac++
                    gui(nac)
                    delay(60)
                }
            }
            // Both lifting the finger and a cancelled gesture stop the repeat and reset the count,
            // so the next press starts again at 1.
            waitForUpOrCancellation()
            lap.cancel()
            nac = 0
        } }, Alignment.Center) {
        Icon(icon, null, Modifier.size(24.dp), tint = PXanh)
    }
}

// Dời phần tử đang chọn theo hướng (ux, uy), mỗi nấc 0.25% khung.
private fun sheetViTriMove(pt: PhanTuUI, m: AgsvSuaCloud, canh: Int, ux: Double, uy: Double, nac: Int) {
        val id = pt.sel ?: return
        // khungDA gives the frame size. The offset is a fraction of that size, so the same step
        // count moves farther on larger frames.
        val (w, h) = m.khungDA
        // With w = 1920, ux = 1 and a count of 4, d = 0.01 and the requested x offset is 19.2.
        val d = nac * 0.0025
        // xyMoi turns the offset into a new position for the element. If it returns null, no
        // command is sent.
        m.xyMoi(canh, id, w * (ux * d), h * (uy * d))?.let { (nx, ny) ->
            m.lenh.guiLenh(listOf(AgsvLenhUI("item.move", id,
                listOf("x:${AgsvUIDich.so(nx)}", "y:${AgsvUIDich.so(ny)}"))))
        }
}
