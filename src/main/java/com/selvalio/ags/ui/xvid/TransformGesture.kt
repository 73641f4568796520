/*
 * Follows one pointer gesture from first press to release and sorts it into a tap, a one-finger
 * drag or a two-finger scale and rotate, with `che` holding the current choice. While fingers are
 * down, only `pt.keo` changes, so the drag layer can draw the item at its new place. Move, scale
 * and rotate commands go to the cloud only after every pointer lifts. `pt.keoHuy` blocks the drag
 * from starting or from being committed, and it is cleared at the end.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Chuyển cử chỉ trên item đang chọn vào lớp keo tạm (KeoTam) để vẽ bóng.
 * Không ghi cloud trong lúc kéo; chỉ [PhanTuUI.keo] đổi. Thả mới gửi lệnh lên cloud.
 */
internal suspend fun AwaitPointerEventScope.transformGesture(
    pt: PhanTuUI, w: Double, h: Double, gw: Double, gh: Double, k: Double,
    hap: HapticFeedback, cloud: AgsvSuaCloud, canh: Int, tLocal: Double, hops: List<AgsvCham.Hop>, scope: CoroutineScope,
) {
    val dn = awaitFirstDown(requireUnconsumed = false)
    val p0 = dn.position
    var che = 0 // -1 bỏ · 0 chưa rõ · 1 keo_item (kéo di chuyển) · 2 keo_scale_rot
    var zoom = 1f
    var rot = 0f
    while (true) {
        val ev = awaitPointerEvent()
        val dang = ev.changes.filter { it.pressed }
        if (dang.isEmpty()) break
        // A second finger turns an undecided gesture or a drag into scale and rotate. The existing
        // `pt.keo` is reused, so any drag offset carries into the commit. Once `che` is -1,
        // multi-touch events are ignored.
        if (dang.size >= 2 && che != -1) {
            if (che != 2) {
                val k0 = pt.keo ?: LopCham.hopHien(cloud, canh, pt, tLocal, hops)?.let { KeoTam(it.id, it) }
                if (k0 == null || pt.keoHuy) { che = -1 } else { pt.keo = k0; che = 2 }
            }
            if (che != -1) {
                // Zoom multiplies and rotation adds from the start of the gesture; for example,
                // two events with zoom 1.1 give `ts` = 1.21.
                zoom *= ev.calculateZoom(); rot += ev.calculateRotation()
                pt.keo = pt.keo?.copy(ts = zoom.toDouble(), dg = rot.toDouble())
                for (cc in ev.changes) if (cc.positionChanged()) cc.consume()
            }
            continue
        }
        if (che == 0) {
            val c = dang[0]
            val dd = c.position - p0
            // Until the pointer moves past a 6dp slop the gesture stays undecided, so a short
            // press is treated as a tap on release.
            if (dd.getDistance() > 6.dp.toPx()) {
                val k0 = LopCham.hopHien(cloud, canh, pt, tLocal, hops)
                val p = AgsvCham.diemTrongKhung(p0.x.toDouble(), p0.y.toDouble(), w, h, gw, gh)
                // The drag is refused if the press point is outside the frame or misses the
                // visible item.
                if (pt.keoHuy || k0 == null || p == null || AgsvCham.chon(listOf(k0), p.first, p.second) == null) che = -1
                else { pt.keo = KeoTam(k0.id, k0); che = 1 }
            }
        }
        if (che == 1) {
            val c = dang[0]
            val kk0 = pt.keo ?: break
            val tr = c.position - p0
            // Dividing the screen offset by `k` gives canvas units; the snap threshold is also 6dp
            // over `k`, with `k` floored at 0.01.
            val t = AgsvKeoItem.dich(kk0.hop.rect, tr.x / k, tr.y / k, w, h)
            val g = AgsvKeoItem.gong(t, w, h, 6.dp.toPx() / Math.max(k, 0.01))
            // Haptic feedback fires only when a snap newly locks on an axis, not on every frame
            // while it stays locked.
            if ((g.vx != null && kk0.vx == null) || (g.vy != null && kk0.vy == null)) {
                hap.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                AgsvSuaLab.log("keo-item gong id=${kk0.id} vx=${g.vx} vy=${g.vy}")
            }
            // `dx` and `dy` are offsets from the item's original rect and include the snap
            // correction.
            pt.keo = kk0.copy(dx = t.x - kk0.hop.rect.x + g.dx, dy = t.y - kk0.hop.rect.y + g.dy, vx = g.vx, vy = g.vy)
            c.consume()
        }
    }
    // Thả: gửi kết quả keo lên cloud.
    val kq = pt.keo
    if (che == 0) {
        // Threshold không đạt — tap-select on-up.
        val p = AgsvCham.diemTrongKhung(p0.x.toDouble(), p0.y.toDouble(), w, h, gw, gh)
        // A tap hit-tests all hops; a miss or a point outside the frame sets `sel` to null.
        pt.sel = p?.let { AgsvCham.chon(hops, it.first, it.second) }?.id
    } else if (che == 1 && kq != null && !pt.keoHuy) {
        LopCham.giuBong(pt, scope, cloud, kq)
        // A move is sent only if |dx| + |dy| is over 0.5; for example, dx 0.3 and dy 0.1 send
        // nothing.
        if (Math.abs(kq.dx) + Math.abs(kq.dy) > 0.5) {
            val xy = xyMoi(cloud, canh, kq.id, kq.dx, kq.dy)
            if (xy != null) {
                AgsvSuaLab.log("keo-item move ${kq.id} dx=${fmtUS1(kq.dx)} dy=${fmtUS1(kq.dy)} → x=${xy.first} y=${xy.second}")
                cloud.lenh.guiLenh(listOf(AgsvLenhUI("item.move", kq.id, listOf("x:${AgsvUIDich.so(xy.first)}", "y:${AgsvUIDich.so(xy.second)}"))))
            }
        }
        pt.keo = null
    } else if (che == 2 && kq != null && !pt.keoHuy) {
        LopCham.giuBong(pt, scope, cloud, kq)
        if (Math.abs(kq.dx) + Math.abs(kq.dy) > 0.5) {
            val xy = xyMoi(cloud, canh, kq.id, kq.dx, kq.dy)
            if (xy != null) {
                cloud.lenh.guiLenh(listOf(AgsvLenhUI("item.move", kq.id, listOf("x:${AgsvUIDich.so(xy.first)}", "y:${AgsvUIDich.so(xy.second)}"))))
            }
        }
        val it = itemCua(cloud, canh, kq.id)
        // The scale command is built from the item's stored "to" value (1.0 if absent) and `ts`,
        // and is skipped when `ts` is within 0.001 of 1.
        if (it != null && Math.abs(kq.ts - 1) > 0.001) {
            val nen = AgsvItem.n(it, "to") ?: 1.0
            cloud.lenh.guiLenh(listOf(AgsvLenhUI("item.scale", kq.id, listOf(AgsvUIDich.so(AgsvKeoItem.to(nen, kq.ts))))))
        }
        if (it != null && Math.abs(kq.dg) > 0.01) {
            val g0 = AgsvItem.n(it, "goc") ?: 0.0
            cloud.lenh.guiLenh(listOf(AgsvLenhUI("item.rotate", kq.id, listOf(AgsvUIDich.so(AgsvKeoItem.goc(g0, kq.dg))))))
        }
        pt.keo = null
    }
    // Clearing the cancel flag lets the next gesture start fresh.
    pt.keoHuy = false
}
