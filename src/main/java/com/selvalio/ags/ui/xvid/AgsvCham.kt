/*
 * Builds the boxes that a clip's image, video, sticker and text items occupy in W×H video
 * coordinates, and finds which box lies under a point. cacHop reads the clip's items and sends
 * each item with an id to hopMedia, hopChu or hopChuCu, keeping the items' order. chon then
 * searches that list from the end, so later items sit on top. rectVideo and diemTrongKhung turn a
 * point in the viewing area into video coordinates before chon tests it. Text width comes from a
 * DoChu measurer, which defaults to a rough estimate.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Hình học khung + bắt điểm (hit-test) cho các item của clip; media giữ tỉ lệ, chữ bám neo.
 */
object AgsvCham {

    /**
     * goc is an angle in degrees used by chon; pivot, when given, replaces the rect centre as the
     * point of rotation.
     */
    data class Hop(val id: String, val loai: String, val rect: AgsvRect, val goc: Double, val pivot: Pair<Double, Double>? = null) {
        val tam: Pair<Double, Double> get() = pivot ?: (rect.midX to rect.midY)
    }

    fun interface DoChu { fun ro(t: String, font: String, size: Double, wght: Double): Double }
    /**
     * The estimate ignores font and weight: 4 code points at size 20 give 4 × 20 × 0.55 = 44.
     */
    val doUocLuong: DoChu =
        DoChu { t, _, sz, _ -> t.codePointCount(0, t.length) * sz * 0.55 }

    /** Khung video (W,H) đã contain vào khung (trongW,trongH), căn giữa. */
    fun rectVideo(W: Double, H: Double, trongW: Double, trongH: Double): AgsvRect {
        if (!(W > 0 && H > 0 && trongW > 0 && trongH > 0)) return AgsvRect.ZERO
        // Fits the frame inside the area and keeps its aspect ratio: 1920×1080 in 960×960 gives k
        // = min(0.5, 0.889) = 0.5, a 960×540 frame at y offset 210.
        val k = minOf(trongW / W, trongH / H)
        val w = W * k; val h = H * k
        return AgsvRect((trongW - w) / 2, (trongH - h) / 2, w, h)
    }

    /** Điểm (px,py) ở khung xem → toạ độ video gốc; null nếu ngoài khung hình. */
    fun diemTrongKhung(px: Double, py: Double, W: Double, H: Double, trongW: Double, trongH: Double): Pair<Double, Double>? {
        val r = rectVideo(W, H, trongW, trongH)
        // r.w > 0 rejects the ZERO rect returned for non-positive sizes; the edges count as
        // inside.
        if (!(r.w > 0 && px >= r.x && px <= r.maxX && py >= r.y && py <= r.maxY)) return null
        // One scale serves both axes because rectVideo keeps the aspect ratio.
        val k = r.w / W
        return ((px - r.x) / k) to ((py - r.y) / k)
    }

    private fun s(it: JSONObject, k: String): String = AgsvItem.s(it, k)

    private fun n(it: JSONObject, k: String): Double? = AgsvItem.n(it, k)

    /** Khung ảnh/video/sticker theo neo, kích thước sau khi trừ phần cắt. */
    fun hopMedia(it: JSONObject, W: Double, H: Double, nguon: (String) -> Pair<Double, Double>?): Hop? {
        val loai = s(it, "loai")
        if (loai !in setOf("hinh", "video", "sticker") || !AgsvItem.bat(it)) return null
        // Uses 16:9 when the source size is unknown; only stickers read "nguon".
        val kich = nguon(s(it, if (loai == "sticker") "nguon" else "tep")) ?: (16.0 to 9.0)
        val (rw, rh) = kich
        // An array that is not exactly 4 numbers means no crop; entries 0 and 2 shrink the width,
        // 1 and 3 the height.
        val cat = (J.soMang(it.opt("cat"))?.takeIf { a -> a.size == 4 } ?: listOf(0.0, 0.0, 0.0, 0.0))
            .map { v -> v.coerceIn(0.0, 0.9) }
        val vw = rw * (1 - cat[0] - cat[2]); val vh = rh * (1 - cat[1] - cat[3])
        val rong = (n(it, "rong") ?: if (loai == "sticker") 0.25 else 0.3).coerceIn(0.02, 1.0)
        val to = (n(it, "to") ?: 1.0).coerceIn(0.05, 5.0)
        // Width is a share of the frame width, and height follows the cropped aspect: W = 1000,
        // rong 0.3 and to 1 give w = 300, and an uncropped 1920×1080 source then gives h = 168.75.
        val w = W * rong * to; val h = vh.coerceAtLeast(1.0) * w / vw.coerceAtLeast(1.0)
        val (cx, cy) = neoToa(it, w, h, W, H)
        return Hop(s(it, "id"), loai, AgsvRect(cx - w / 2, cy - h / 2, w, h),
            (n(it, "goc") ?: 0.0).coerceIn(-360.0, 360.0))
    }

    private fun neoToa(it: JSONObject, w: Double, h: Double, fw: Double, fh: Double): Pair<Double, Double> {
        val neo = s(it, "neo").ifEmpty { "c" }
        val x = (n(it, "x") ?: 0.5).coerceIn(0.0, 1.0)
        val y = (n(it, "y") ?: 0.5).coerceIn(0.0, 1.0)
        val trai = neo in setOf("tl", "bl", "l"); val phai = neo in setOf("tr", "br", "r")
        val tren = neo in setOf("tl", "tr", "t"); val duoi = neo in setOf("bl", "br", "b")
        // The anchor says which edge sits at x: with "tl" the left edge is at x·fw, so the centre
        // moves right by w/2.
        val cx0 = when { trai -> x * fw + w / 2; phai -> x * fw - w / 2; else -> x * fw }
        val cy0 = when { tren -> y * fh + h / 2; duoi -> y * fh - h / 2; else -> y * fh }
        val mg = 0.04
        // Keeps the box inside a 4% margin; if the box is wider than 92% of the frame, the later
        // coerceAtMost wins.
        val cx = cx0.coerceAtLeast(fw * mg + w / 2).coerceAtMost(fw * (1 - mg) - w / 2)
        val cy = cy0.coerceAtLeast(fh * mg + h / 2).coerceAtMost(fh * (1 - mg) - h / 2)
        return cx to cy
    }

    /** Khung chữ theo neo; cỡ chữ tự thu nhỏ khi có dòng quá rộng. */
    fun hopChu(it: JSONObject, W: Double, H: Double, doChu: DoChu = doUocLuong): Hop? {
        if (s(it, "loai") != "chu" || !AgsvItem.bat(it)) return null
        val t = s(it, "t"); if (t.isEmpty()) return null
        fun nn(k: String, d: Double): Double = n(it, k) ?: d
        val x = nn("x", 0.5).coerceIn(0.0, 1.0)
        val y = nn("y", 0.5).coerceIn(0.0, 1.0)
        val co = nn("co", 0.04).coerceIn(0.02, 0.2)
        val to = nn("to", 1.0).coerceIn(0.05, 5.0)
        val neo = s(it, "neo").ifEmpty { "c" }
        val canh = s(it, "canh")
        val gid = s(it, "font").ifEmpty { "Phudu" }
        val dam = it.opt("dam") as? Boolean
        // dam true gives 900, false gives 500, and when dam is absent the numeric "wt" is used,
        // 800 by default.
        val wg = when (dam) { true -> 900.0; false -> 500.0; null -> nn("wt", 800.0).coerceIn(100.0, 900.0) }
        val dong = t.split("\n")
        var cs = H * co * to
        while (cs > 4 && dong.any { doChu.ro(it, gid, cs, wg) > 0.92 * W }) cs *= 0.94
        val m = 0.04; val lh = cs * 1.15
        val trai = if (canh.isEmpty()) neo in setOf("tl", "bl", "l") else canh == "left"
        val phai = if (canh.isEmpty()) neo in setOf("tr", "br", "r") else canh == "right"
        val tren = neo in setOf("tl", "tr", "t"); val duoi = neo in setOf("bl", "br", "b")
        // by is the first line's baseline, with ascent 0.8·cs, descent 0.2·cs and line pitch
        // 1.15·cs; y marks the block's top, bottom or middle, depending on the anchor.
        var by = y * H + when { tren -> cs * 0.8; duoi -> -cs * 0.2 - (dong.size - 1) * lh; else -> cs * 0.3 - (dong.size - 1) * lh / 2 }
        by = by.coerceAtLeast(H * m + cs * 0.8).coerceAtMost(H * (1 - m) - cs * 0.2 - (dong.size - 1) * lh)
        var x0 = Double.MAX_VALUE; var x1 = -Double.MAX_VALUE
        // Each line is placed and clamped on its own, and the rect is the union of all lines.
        for (d in dong) {
            val w = doChu.ro(d, gid, cs, wg)
            var cx = when { trai -> x * W + w / 2; phai -> x * W - w / 2; else -> x * W }
            cx = cx.coerceAtLeast(W * m + w / 2).coerceAtMost(W * (1 - m) - w / 2)
            x0 = min(x0, cx - w / 2); x1 = max(x1, cx + w / 2)
        }
        val yTren = by - cs * 0.8; val yDuoi = by + (dong.size - 1) * lh + cs * 0.2
        // This equals the rect's vertical middle, but the pivot's horizontal part is the anchor
        // x·W and not the rect centre.
        val dongTam = by + (dong.size - 1) * lh / 2 - cs * 0.3
        return Hop(s(it, "id"), "chu", AgsvRect(x0, yTren, (x1 - x0).coerceAtLeast(1.0), (yDuoi - yTren).coerceAtLeast(1.0)),
            nn("goc", 0.0).coerceIn(-360.0, 360.0), (x * W) to dongTam)
    }

    /** Chữ dạng cũ (cu chinh/phu): vị trí và font lấy từ item chính, nếu có. */
    fun hopChuCu(it: JSONObject, chinh: JSONObject?, phu: JSONObject?, W: Double, H: Double, doChu: DoChu = doUocLuong): Hop? {
        if (!AgsvItem.bat(it)) return null
        val cu = s(it, "cu"); val t = s(it, "t")
        if (t.isEmpty()) return null
        if (cu != "chinh" && cu != "phu") return null
        // Style and position come from the main item if there is one, then the secondary item,
        // then the item itself.
        val goc = chinh ?: phu ?: it
        fun nn(k: String, d: Double): Double = n(goc, k) ?: d
        val x = nn("x", 0.5).coerceIn(0.05, 0.95)
        val y = nn("y", 0.5)
        val gid = s(goc, "font").ifEmpty { "Phudu" }
        val motion = s(goc, "style").isNotEmpty() || s(goc, "anim").isNotEmpty()
        val cm = min(W, H)
        var sz = cm * 0.13
        val tChinh = chinh?.let { s(it, "t") }.orEmpty()
        // Both legacy roles scale from the main text's fit to 88% of W, so the secondary text
        // resizes with the main one.
        if (tChinh.isNotEmpty()) while (sz > 4 && doChu.ro(tChinh, gid, sz, 800.0) > 0.88 * W) sz *= 0.94
        val duocSz: Double; val ro: Double; var duocY: Double
        if (cu == "chinh") {
            duocSz = sz; ro = doChu.ro(t, gid, sz, 800.0); duocY = y * H
            if (motion) duocY += sz * 0.3
        } else {
            // The secondary line uses 36% of the size in "Exo" at weight 600, and sits 0.62·sz
            // below y, or 1.02·sz when the main item has style or anim.
            duocSz = sz * 0.36; ro = doChu.ro(t, "Exo", duocSz, 600.0); duocY = y * H + (if (motion) 1.02 else 0.62) * sz
        }
        // Tâm ngang bị kẹp trong lề 4% mỗi bên.
        val cx = (W * x).coerceAtLeast(W * 0.04 + ro / 2).coerceAtMost(W * 0.96 - ro / 2)
        // A single line with no rotation; its height is just the font size.
        return Hop(s(it, "id"), "chu", AgsvRect(cx - ro / 2, duocY - duocSz * 0.8, ro.coerceAtLeast(1.0), duocSz), 0.0)
    }

    fun cacHop(clip: JSONObject, W: Double, H: Double, nguon: (String) -> Pair<Double, Double>?, doChu: DoChu = doUocLuong): List<Hop> {
        val items = AgsvItem.dsItem(clip.opt("items"))
        // Only the first main and first secondary legacy items serve as style sources.
        val chinh = items.firstOrNull { s(it, "cu") == "chinh" }
        val phu = items.firstOrNull { s(it, "cu") == "phu" }
        return items.mapNotNull { o ->
            if (s(o, "id").isEmpty()) null
            else when (s(o, "loai")) {
                "chu" -> {
                    val cu = s(o, "cu")
                    if (cu == "chinh" || cu == "phu") hopChuCu(o, chinh, phu, W, H, doChu) else hopChu(o, W, H, doChu)
                }
                "hinh", "video", "sticker" -> hopMedia(o, W, H, nguon)
                else -> null
            }
        }
    }

    /** Bắt điểm: item trên cùng có rect (quay theo goc quanh tâm) chứa điểm. */
    fun chon(hops: List<Hop>, px: Double, py: Double): Hop? {
        for (h in hops.asReversed()) {
            var x = px; var y = py
            if (h.goc != 0.0) {
                val (cx, cy) = h.tam
                // Rotates the point by −goc around the pivot, which undoes the box's rotation, so
                // the plain rect test works.
                val r = -h.goc * PI / 180.0
                val dx = x - cx; val dy = y - cy
                x = cx + cos(r) * dx - sin(r) * dy; y = cy + sin(r) * dx + cos(r) * dy
            }
            if (h.rect.chua(x, y)) return h
        }
        return null
    }
}
