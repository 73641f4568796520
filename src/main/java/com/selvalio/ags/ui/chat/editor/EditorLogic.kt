package com.selvalio.ags.ui.chat.editor

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Logic thuần của trình sửa ảnh, không phụ thuộc Android: hit-test, kẹp biên, ảnh↔màn hình
 * (object-fit:contain từ tâm), zoom/pan và hình học mũi tên.
 * Toạ độ ảnh là phần-theo-ảnh (0..1); điểm màn hình tuyệt đối.
 */
object EditorLogic {
    const val HIT_NUMBER = 26f
    const val HIT_ARROW = 18f
    const val ZOOM_MIN = 1f
    const val ZOOM_MAX = 6f
    const val CANVAS_MARGIN = 12f

    /** Đa giác 7 đỉnh của mũi tên từ a đến b; thân và đầu mũi tỉ lệ với độ dày nét w. */
    fun arrowShape(a: Pt, b: Pt, w: Float): List<Pt> {
        val dx = b.x - a.x
        val dy = b.y - a.y
        // The floor of 1 stops a division by zero when a equals b. All seven points then collapse
        // onto the same spot.
        val len = max(1f, hypot(dx, dy))
        val ux = dx / len
        val uy = dy / len
        val nx = -uy
        val ny = ux
        // The head is at most 45% of the length, so on short arrows it never passes the tail. For
        // example, w=10 and len=50 give min(22.5, 32) = 22.5.
        val headLen = min(0.45f * len, 3.2f * w)
        val headHalf = 1.6f * w
        val shaftEnd = 0.55f * w
        val shaftStart = 0.12f * w
        val bx = b.x - ux * headLen
        val by = b.y - uy * headLen
        fun side(c: Pt, k: Float) = Pt(c.x + nx * k, c.y + ny * k)
        val base = Pt(bx, by)
        return listOf(
            side(a, shaftStart), side(base, shaftEnd), side(base, headHalf), b,
            side(base, -headHalf), side(base, -shaftEnd), side(a, -shaftStart),
        )
    }

    /** Độ dày nét của hình và của đường chéo theo w. */
    fun shapeLine(w: Double) = (2 + 20 * w).toFloat()
    fun crossLine(w: Double) = (3 + 22 * w).toFloat()

    /** Hai đường chéo (0↔2, 1↔3) khi có đủ 4 đỉnh. */
    fun crossSegments(q: List<Pt>): List<Pair<Pt, Pt>> =
        if (q.size != 4) emptyList() else listOf(q[0] to q[2], q[1] to q[3])

    /** Tứ giác mới ở giữa khung (rộng 36%, cao 20%), toạ độ theo ảnh. */
    fun newQuad(v: Rc): List<Pt> {
        val w = v.w * 0.36f
        val h = v.h * 0.2f
        val x = v.cx - w / 2
        val y = v.cy - h / 2
        return listOf(Pt(x, y), Pt(x + w, y), Pt(x + w, y + h), Pt(x, y + h))
    }

    /** Ô chứa hình mới: rộng 40% khung, cao theo tỉ lệ ảnh (≤60% cao khung). */
    fun newShapeBox(v: Rc, imgW: Float, imgH: Float): Rc {
        val w = v.w * 0.4f
        // The height fraction is scaled by imgW/imgH, so the box is square in image pixels. For
        // example, a 2000×1000 image with w=0.4 wants 0.8, which is capped at 60% of v.h.
        val h = min((imgW / imgH) * w, v.h * 0.6f)
        return Rc(v.cx - w / 2, v.cy - h / 2, w, h)
    }

    /** Ô chứa chữ mới tâm tại khung (rộng 70%, cao 16%), lưu ở gốc ảnh. */
    fun newTextBox(v: Rc): Rc =
        Rc(v.cx - v.w * 0.35f, v.cy - v.h * 0.08f, v.w * 0.7f, v.h * 0.16f)

    // ---------- Hình dáng hiệu ứng (tên loại ở [EditorPalette.shapeKinds]) ----------
    // kind: 0=chữ nhật, 1=oval, 2=ngôi sao, 3=trái tim. Toạ độ ảnh 0..1.
    fun shapeCmds(kind: Int, r: Rc): List<Cmd> = when (kind) {
        1 -> listOf(Cmd.Move(Pt(r.r, r.cy)), Cmd.Arc(r.cx, r.cy, 0f, 0f, 360f)) // oval
        2 -> { // ngôi sao 5 cánh, đỉnh đầu ở trên
            val cmds = mutableListOf<Cmd>()
            for (i in 0 until 10) {
                // Start at the top (-π/2) and step 36°; even points use the outer radius and odd
                // points the inner radius of 0.42.
                val a = -Math.PI / 2 + i * Math.PI / 5
                val rad = if (i % 2 == 0) 1.0 else 0.42
                val p = Pt(r.cx + (cos(a) * rad).toFloat() * r.w / 2, r.cy + (sin(a) * rad).toFloat() * r.h / 2)
                cmds.add(if (i == 0) Cmd.Move(p) else Cmd.Line(p))
            }
            cmds + Cmd.Close
        }
        3 -> { // trái tim — đường Bézier + 2 cung nửa vòng
            val w = r.w; val h = r.h; val x = r.l; val y = r.t
            listOf(
                Cmd.Move(Pt(x + w / 2, y + h)),
                Cmd.Cubic(Pt(x + 0.10f * w, y + 0.75f * h), Pt(x, y + 0.50f * h), Pt(x, y + 0.30f * h)),
                Cmd.Arc(x + w * 0.25f, y + h * 0.28f, w * 0.25f, 175f, 180f),
                Cmd.Arc(x + w * 0.75f, y + h * 0.28f, w * 0.25f, 185f, 180f),
                Cmd.Cubic(Pt(x + w, y + 0.50f * h), Pt(x + 0.9f * w, y + 0.75f * h), Pt(x + w / 2, y + h)),
                Cmd.Close,
            )
        }
        else -> listOf(Cmd.Move(Pt(r.l, r.t)), Cmd.Line(Pt(r.r, r.t)), Cmd.Line(Pt(r.r, r.b)), Cmd.Line(Pt(r.l, r.b)), Cmd.Close)
    }

    /** Kiểu nét theo loại; khoảng chấm/gạch tỉ lệ với độ dày nét. */
    fun shapeStyle(dash: Int, lw: Float): DashStyle = when (dash) {
        1 -> DashStyle(true, listOf(0.1f, 2.2f * lw))   // chấm
        2 -> DashStyle(false, listOf(3 * lw, 2 * lw))    // gạch
        else -> DashStyle(false, null)
    }

    fun distance(p: Pt, a: Pt, b: Pt): Float {
        var dx = b.x - a.x
        var dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        // Clamping t to 0..1 measures to the segment, not the infinite line. The 0.0001 floor
        // avoids dividing by zero when a equals b; t then becomes 0, so the distance is to a.
        val t = max(0f, min(1f, ((p.x - a.x) * dx + (p.y - a.y) * dy) / max(0.0001f, len2)))
        dx = a.x + t * (b.x - a.x) - p.x
        dy = a.y + t * (b.y - a.y) - p.y
        return hypot(dx, dy)
    }

    // Ảnh ↔ màn hình (object-fit:contain, canh giữa theo zoom/pan).
    fun fitRect(imgW: Float, imgH: Float, boxW: Float, boxH: Float): Rc {
        val k = min(boxW / imgW, boxH / imgH)
        val w = imgW * k
        val h = imgH * k
        return Rc((boxW - w) / 2, (boxH - h) / 2, w, h)
    }

    /** Kích thước bao cho khung xem (tính lề) + zoom + pan → khung hiển thị. */
    fun fitWithZoom(imgW: Float, imgH: Float, viewW: Float, viewH: Float, zoom: Float, panX: Float, panY: Float): Rc {
        // The margin is removed from both sides for fitting, then added back as an offset.
        val base = fitRect(imgW, imgH, viewW - 2 * CANVAS_MARGIN, viewH - 2 * CANVAS_MARGIN)
        val left = base.l + CANVAS_MARGIN
        val top = base.t + CANVAS_MARGIN
        val cx = left + base.w / 2 + panX
        val cy = top + base.h / 2 + panY
        // Zoom scales the fitted rect about its centre shifted by pan. For example, base.w=300 at
        // zoom 2 gives a rect 600 wide, centred on that point.
        return Rc(cx - base.w * zoom / 2, cy - base.h * zoom / 2, base.w * zoom, base.h * zoom)
    }

    /** Vùng ảnh đang thấy (phần-ảnh) khi phóng to. */
    fun visibleRect(fit: Rc, viewW: Float, viewH: Float): Rc {
        // If the image is completely off-screen, intersect gives null and the whole image is
        // reported as visible.
        val vis = Rc(0f, 0f, viewW, viewH).intersect(fit) ?: return Rc(0f, 0f, 1f, 1f)
        return Rc((vis.l - fit.l) / fit.w, (vis.t - fit.t) / fit.h, vis.w / fit.w, vis.h / fit.h)
    }

    fun screen(n: Pt, fit: Rc): Pt = Pt(fit.l + n.x * fit.w, fit.t + n.y * fit.h)

    /**
     * Points outside the image are clamped to its nearest edge.
     */
    fun norm(p: Pt, fit: Rc): Pt =
        Pt(((p.x - fit.l) / fit.w).coerceIn(0f, 1f), ((p.y - fit.t) / fit.h).coerceIn(0f, 1f))

    // ==== Hit-test & số ====
    fun hitNumber(marks: List<Mark>, at: Pt, fit: Rc): Int? {
        var hit: Int? = null
        // The last matching Number in list order wins, not the nearest one.
        marks.forEachIndexed { i, m ->
            if (m is Mark.Number && hypot(screen(m.at, fit).let { it.x - at.x }, screen(m.at, fit).let { it.y - at.y }) < HIT_NUMBER) hit = i
        }
        return hit
    }

    fun hitArrow(marks: List<Mark>, at: Pt, fit: Rc): Int? {
        var hit: Int? = null
        marks.forEachIndexed { i, m -> if (m is Mark.Arrow && distance(at, screen(m.a, fit), screen(m.b, fit)) < HIT_ARROW) hit = i }
        return hit
    }

    /**
     * Numbering continues from the highest existing n, so gaps are never refilled. An empty list
     * gives 1.
     */
    fun nextNumber(marks: List<Mark>): Int = (marks.filterIsInstance<Mark.Number>().maxOfOrNull { it.n } ?: 0) + 1

    // ==== Ô cắt/chữ ====
    fun moveBox(b: Rc, dx: Float, dy: Float): Rc =
        Rc((b.l + dx).coerceIn(0f, 1f - b.w), (b.t + dy).coerceIn(0f, 1f - b.h), b.w, b.h)

    fun resize(b: Rc, h: Handle, dx: Float, dy: Float, minW: Float, minH: Float): Rc {
        var x0 = b.l
        var y0 = b.t
        var x1 = b.r
        var y1 = b.b
        // Each edge is kept inside the image and at least minW or minH from the opposite edge.
        if (h in listOf(Handle.TL, Handle.L, Handle.BL)) x0 = min((x0 + dx).coerceAtLeast(0f), x1 - minW)
        if (h in listOf(Handle.TR, Handle.R, Handle.BR)) x1 = max((x1 + dx).coerceAtMost(1f), x0 + minW)
        if (h in listOf(Handle.TL, Handle.T, Handle.TR)) y0 = min((y0 + dy).coerceAtLeast(0f), y1 - minH)
        if (h in listOf(Handle.BL, Handle.B, Handle.BR)) y1 = max((y1 + dy).coerceAtMost(1f), y0 + minH)
        return Rc(x0, y0, x1 - x0, y1 - y0)
    }

    fun newBox(vis: Rc, crop: Boolean): Rc =
        if (crop) vis else Rc(vis.cx - vis.w * 0.2f, vis.cy - vis.h * 0.07f, vis.w * 0.4f, vis.h * 0.14f)

    /** Chiếu ô sang khung phóng: ô nhỏ hơn tỉ lệ → luôn nằm gọn trong zoom mới. */
    fun boxOnZoom(b: Rc, oldZoom: Float, newZoom: Float): Rc {
        // Zooming out or keeping the same zoom leaves the box unchanged.
        if (newZoom <= oldZoom) return b
        // The box shrinks by the zoom ratio. For example, w=0.5 going from zoom 2 to 4 becomes
        // 0.25, re-centred and kept inside 0..1.
        val k = oldZoom / newZoom
        val w = min(1f, b.w * k)
        val h = min(1f, b.h * k)
        val cx = b.cx
        val cy = b.cy
        return Rc(
            (cx - w / 2).coerceIn(0f, 1f - w), (cy - h / 2).coerceIn(0f, 1f - h), w, h,
        )
    }

    // ==== Zoom/pan ====
    fun clampZoom(z: Float): Float = z.coerceIn(ZOOM_MIN, ZOOM_MAX)

    fun panFor(zoom: Float, startPanX: Float, startPanY: Float, moveX: Float, moveY: Float): Pair<Float, Float> =
        if (zoom > ZOOM_MIN) Pair(startPanX + moveX, startPanY + moveY) else Pair(0f, 0f)

    /** Mũi tên đủ dài (toạ độ ảnh) để giữ lại. */
    fun arrowLongEnough(a: Pt, b: Pt): Boolean = hypot(b.x - a.x, b.y - a.y) > 0.02f
}
