/*
 * Draws caption text and its attached text rows onto an Android Canvas, mostly through glyph paths
 * and styled calls on the shared AgsvChuVe. veCanh lays out a caption's main line and its
 * subtitle, then hands each row to veGhi. veGhi applies keyframes, time windows, rotation,
 * flipping and a subtitle background box, then draws each line by one of three modes. In order,
 * these are span runs (veRuns), timed per-unit reveal (veDv), or a plain shadowed path (veTron). A
 * DvSt counter object carries word and grapheme indices across runs and lines of one row.
 */
package com.selvalio.ags.ui.xvid

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.max
import kotlin.math.min

/**
 * Tầng vẽ chữ (Skia/Path) cho caption và các hàng ghi.
 */
class AgsvChuCanhVe(private val ve: AgsvChuVe) {
    /**
     * Translucent black shadow colours; rows use the 55% one when they set their own shadow radius
     * and the 60% one otherwise.
     */
    private val bong55 = AgsvMau.color("rgba(0,0,0,.55)")
    private val bong60 = AgsvMau.color("rgba(0,0,0,.6)")

    /** Vẽ chữ HD (path fine) + đổ bóng.
     *
     * Mỗi grapheme vẽ riêng theo advance của chính nó, advance cộng dồn. */
    private fun veTron(cv: Canvas, s: String, x0: Double, by: Double, fontId: String, sz: Double, wg: Double, mau: Int, bong: Double, bongMau: Int, a: Double) {
        // Paint fill and shadow are both scaled by a, so fading hides the glow along with the
        // text.
        val pt = Paint(Paint.ANTI_ALIAS_FLAG)
        pt.color = AgsvMau.nhanA(mau, a)
        pt.setShadowLayer(banKinh(bong), 0f, 0f, AgsvMau.nhanA(bongMau, a))
        var tx = x0
        for (ch in graphemes(s)) {
            val g = ve.glyph(ch, fontId, sz, wg)
            cv.save()
            // Each glyph path is centred on its own advance, so the x origin is the cell middle;
            // g.mid aligns the glyph's vertical centre with baseline by.
            cv.translate((tx + g.adv / 2).toFloat(), (by - g.mid).toFloat())
            cv.drawPath(g.path, pt)
            cv.restore()
            tx += g.adv
        }
    }

    /** Vẽ 1 caption. [ghi]=false → bỏ qua các hàng ghi. */
    fun veCanh(cv: Canvas, c: AgsvChuCanh.Spec, l: Double, W: Double, H: Double, ghi: Boolean = true) {
        if (!c.coChu) return
        val du = AgsvChuAnim.du
        val dur = c.chuyen
        val a = AgsvChuCanh.mo(l, c.dai, dur)
        val anim = du.amap[c.anim] ?: c.anim
        val style = du.smap[c.style] ?: c.style
        // With a start animation, the caption still draws while opacity is zero, up until its exit
        // transition begins at dai - dur.
        if (a <= 0.0 && !(anim != "" && l < c.dai - dur)) return

        val font = c.font
        val fontId = if (font.isEmpty()) "Phudu" else font
        var f = min(W, H) * 0.13
        // Shrinks by 6% per step until the text fits 88% of the width or the size reaches 4; for
        // example, 1080x1920 starts at 140.4.
        if (c.chu.isNotEmpty()) while (f > 4 && ve.measure(c.chu, fontId, f) > W * 0.88) f *= 0.94
        // Slides the plain caption down by up to 18 px as it fades; for example, a = 0.5 gives 9
        // px.
        val cy = c.y * H + (1 - a) * 18
        val styled = style.isNotEmpty() || anim.isNotEmpty()
        val mauChu = AgsvMau.color("#f6e7c8")

        if (c.chu.isNotEmpty()) {
            val w = ve.measure(c.chu, fontId, f)
            if (styled) {
                // Fades out over the 0.5 s that end at dai - dur; for example, dai = 5, dur = 1, l
                // = 3.75 gives 0.5.
                val fade = min(1.0, max(0.0, (c.dai - dur - l) / 0.5))
                ve.ve(cv, c.chu, veCanhTam(W, c, w), c.y * H, f, if (style.isEmpty()) "thuong" else style, anim, max(0.0, l - 0.02), fontId, alpha = fade)
            } else veTron(cv, c.chu, (veCanhTam(W, c, w) - w / 2), cy, fontId, f, 800.0, mauChu, 24.0, bong55, a)
        }
        if (c.chuPhu.isNotEmpty()) {
            val psz = f * 0.36
            val w = ve.measure(c.chuPhu, "Exo", psz, 600.0)
            // A styled main line is drawn from its own baseline, so the subtitle is offset from
            // c.y * H rather than from the sliding cy.
            val y2 = if (styled) c.y * H + f * 1.02 else cy + f * 0.62
            veTron(cv, c.chuPhu, (veCanhTam(W, c, w) - w / 2), y2, "Exo", psz, 600.0, mauChu, 24.0, bong55, a)
        }
        if (ghi) for (g in c.ghi) veGhi(cv, g, c, l, W, H)
    }

    /**
     * Clamps the centre so the text stays inside 4%–96% of the width; for example, W = 1000, w =
     * 200, x = 0.05 gives 140.
     */
    private fun veCanhTam(W: Double, c: AgsvChuCanh.Spec, w: Double): Double =
        min(max(c.x * W, 0.04 * W + w / 2), 0.96 * W - w / 2)

    // ── Vẽ từng grapheme theo mốc hiện riêng của nó trong tkv ──
    private class DvSt { var c = 0; var w = -1; var sp = true }

    private fun veDv(cv: Canvas, t: String, x0: Double, by: Double, sz: Double, gs: String, ga: String, gid: String, wg: Double, theo: String, tkv: List<Double>, st: DvSt, a: Double) {
        var px = x0
        for (ch in graphemes(t)) {
            val cw = ve.measure(ch, gid, sz, wg)
            // Whitespace advances the pen but takes no timing slot; it only marks that the next
            // visible grapheme starts a new word.
            if (!ch.codePoints().allMatch { laTrang(it) }) {
                if (st.sp) st.w += 1
                st.sp = false
                // With theo "tu", every grapheme of a word shares one slot; for example, "ab cd"
                // gives slots 0,0,1,1. Otherwise each visible grapheme takes its own slot.
                val k = if (theo == "tu") st.w else st.c
                if (theo != "tu") st.c += 1
                // Indices past the end of tkv reuse the last timestamp.
                ve.ve(cv, ch, px + cw / 2, by - sz * 0.3, sz, if (gs.isEmpty()) "thuong" else gs, ga, tkv[min(k, tkv.size - 1)], gid, wg, alpha = a)
            } else st.sp = true
            px += cw
        }
    }

    /** Nghiêng (xiên) quanh [cx,by]: dời gốc, lệch x, rồi dời lại. */
    private fun xien(cv: Canvas, cx: Double, by: Double) {
        cv.translate(cx.toFloat(), by.toFloat())
        val m = android.graphics.Matrix().apply { setSkew(-0.2f, 0f) }
        // setSkew(-0.2, 0) shifts points above the baseline to the right, and the surrounding
        // translations keep the baseline itself fixed.
        cv.concat(m); cv.translate(-cx.toFloat(), -by.toFloat())
    }

    // ── Vẽ 1 dòng theo run style/màu (đậm/nghiêng/màu từng đoạn); neo trái|phải|giữa ──
    private fun veRuns(cv: Canvas, g: AgsvChuCanh.Ghi, d: String, off: Int, gid: String, wg: Double, sz: Double, trai: Boolean, phai: Boolean, by: Double, gs: String, ga: String, l: Double, W: Double, m: Double, dv: String?, tkv: List<Double>, st: DvSt, a: Double) {
        data class Run(val t: String, val wg: Double, val ng: Boolean, val mau: String, val w: Double)

        val cp = graphemes(d); val n = cp.size
        val cut = sortedSetOf(0, n)
        // Span bounds are in whole-text graphemes, so off rebases them onto this line; only cuts
        // strictly inside the line are kept.
        for (sp in g.spans) for (v in listOf(sp.a - off, sp.b - off)) if (v in 1 until n) cut.add(v)
        val bd = cut.toList()
        val runs = mutableListOf<Run>()
        for (j in 0 until bd.size - 1) {
            val st0 = bd[j]; val e0 = bd[j + 1]
            var bold = false; var ng = false; var mau = ""
            // A segment takes a style only from spans that cover it entirely; bold and italic
            // combine by OR, and the last non-empty colour wins.
            for (sp in g.spans) if (sp.a - off <= st0 && e0 <= sp.b - off) { bold = bold || sp.dam; ng = ng || sp.nghieng; if (sp.mau.isNotEmpty()) mau = sp.mau }
            val t = cp.subList(st0, e0).joinToString("")
            val w2 = if (bold) 900.0 else wg
            runs.add(Run(t, w2, ng, mau, ve.measure(t, gid, sz, w2)))
        }
        val tot = runs.sumOf { it.w }
        var px = if (trai) g.ax * W else if (phai) g.ax * W - tot else g.ax * W - tot / 2
        // Keeps the whole line inside the side margins; if it is wider than the space, the
        // right-edge limit wins.
        px = min(max(px, W * m), (1 - m) * W - tot)
        for (r in runs) {
            val cx = px + r.w / 2
            cv.save()
            // The save/restore around each run keeps one run's skew from leaking into the next.
            if (r.ng) xien(cv, cx, by)
            if (gs.isEmpty() && ga.isEmpty()) {
                val mtxt = r.mau.ifEmpty { g.mau }
                veTron(cv, r.t, px, by, gid, sz, r.wg, AgsvMau.color(mtxt), g.bong ?: 16.0, if (g.bong != null) bong55 else bong60, a)
            } else if (dv != null && tkv.isNotEmpty()) {
                veDv(cv, r.t, px, by, sz, gs, ga, gid, r.wg, dv, tkv, st, a)
            } else {
                ve.ve(cv, r.t, cx, by - sz * 0.3, sz, if (gs.isEmpty()) "thuong" else gs, ga, max(0.0, l - 0.02), gid, r.wg, g.donVi, g.tre, a)
            }
            cv.restore(); px += r.w
        }
    }

    fun veGhi(cv: Canvas, g0: AgsvChuCanh.Ghi, c: AgsvChuCanh.Spec, l: Double, W: Double, H: Double) {
        // Works on a copy because apKf and the subtitle text override change fields that must not
        // persist between frames.
        val g = g0.copy()
        if (g.kf.isNotEmpty()) g.apKf(if (g.xc) l + c.batDau else l)
        var a = AgsvChuCanh.mo(l, c.dai, c.chuyen)
        var lA = l
        if (g.sub) {
            val li = if (g.subAbs) l + c.batDau else l
            // No active subtitle at this time hides the row; otherwise opacity is forced to 1 and
            // the animation clock restarts at that entry's time.
            val h = AgsvSub.hien(g.dong, g.soTu, li) ?: return
            g.t = h.first; a = 1.0; lA = li - h.second
        }
        if (a <= 0.0) return

        if (!g.sub) {
            val tu = g.tu; if (tu != null && l < tu) return
            val den = g.den; if (den != null && l > den) return
        }
        val font = g.font
        val gid = if (font.isEmpty()) "Phudu" else font
        // Explicit bold gives 900 and explicit non-bold gives 500; if unset, wt is used, falling
        // back to 800.
        val wg = when (g.dam) { true -> 900.0; false -> 500.0; null -> g.wt ?: 800.0 }
        var sz = g.co * H * g.to
        fun rong(s: String): Double = ve.measure(s, gid, sz, wg)

        var dong = g.t.split("\n")
        if (g.sub && g.wrap) {
            // Wrapping is capped at 8 lines, with the wrap width clamped to 20%–92% of the frame.
            dong = AgsvSub.wrap(g.t, W * min(0.92, max(0.2, g.rongWrap)), ::rong).take(8)
        } else while (sz > 4 && dong.any { rong(it) > W * 0.92 }) sz *= 0.94

        val m = 0.04
        val lh = sz * 1.15
        val (trai, phai) = AgsvChuCanh.canhNeo(g)
        val by0 = AgsvChuCanh.by0(g, H, sz, dong.size)
        val du = AgsvChuAnim.du
        val gs = du.smap[g.style] ?: g.style
        val ga = du.amap[g.anim] ?: g.anim
        // Vertical centre of the line block, used as the pivot for rotation and flips; for
        // example, 3 lines at sz 40 give by0 + 46 - 12.
        val dongTam = by0 + (dong.size - 1) * lh / 2.0 - sz * 0.3
        val dv = AgsvChuCanh.theoCua(g)
        val tkv = if (dv != null) (AgsvSub.tk(dv.first, dv.second, lA, 0.0, 100000) ?: emptyList()) else emptyList()
        val st = DvSt()
        val aa = a * g.opa
        cv.save()
        if (g.goc != 0.0) { cv.translate((g.ax * W).toFloat(), dongTam.toFloat()); cv.rotate(g.goc.toFloat()); cv.translate((-g.ax * W).toFloat(), (-dongTam).toFloat()) }
        val sx = AgsvChuCanh.latHeSo(g.lx); val sy = AgsvChuCanh.latHeSo(g.ly)
        if (sx != 1.0 || sy != 1.0) { cv.translate((g.ax * W).toFloat(), dongTam.toFloat()); cv.scale(sx.toFloat(), sy.toFloat()); cv.translate((-g.ax * W).toFloat(), (-dongTam).toFloat()) }
        if (g.sub && g.nenOp > 0) {
            val widths = dong.map { val w = rong(it); Pair(AgsvChuCanh.tamDong(g, W, w), w) }
            val bb = AgsvSub.hop(widths, by0, lh, sz)
            // Corner radii are capped at half the box size, and the fill alpha is the row opacity
            // times nenOp.
            cv.drawRoundRect(android.graphics.RectF(bb[0].toFloat(), bb[1].toFloat(), (bb[0] + bb[2]).toFloat(), (bb[1] + bb[3]).toFloat()), minOf(bb[4], bb[2] / 2).toFloat(), minOf(bb[4], bb[3] / 2).toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AgsvMau.nhanA(AgsvMau.color(g.nenMau), aa * g.nenOp) })
        }
        var off = 0
        for ((i, d) in dong.withIndex()) {
            val w = rong(d)
            val by = by0 + i * lh
            val tamDong = AgsvChuCanh.tamDong(g, W, w)
            cv.save()
            if (g.nghieng) xien(cv, tamDong, by)
            // Each new line starts a fresh word, while the DvSt counters keep running so reveal
            // timing continues across lines.
            st.sp = true
            if (g.spans.isNotEmpty()) veRuns(cv, g, d, off, gid, wg, sz, trai, phai, by, gs, ga, lA, W, m, dv?.first, tkv, st, aa)
            else if (gs.isEmpty() && ga.isEmpty()) {
                val lx = tamDong - w / 2
                veTron(cv, d, lx, by, gid, sz, wg, AgsvMau.color(g.mau), g.bong ?: 16.0, if (g.bong != null) bong55 else bong60, aa)
            } else if (dv != null && tkv.isNotEmpty()) {
                veDv(cv, d, tamDong - w / 2, by, sz, gs, ga, gid, wg, dv.first, tkv, st, aa)
            } else {
                ve.ve(cv, d, tamDong, by - sz * 0.3, sz, if (gs.isEmpty()) "thuong" else gs, ga, max(0.0, lA - 0.02), gid, wg, g.donVi, g.tre, aa)
            }
            cv.restore()
            // Adds one for the newline dropped by the split, keeping off aligned with span indices
            // over the whole text.
            off += graphemes(nfc(d)).size + 1
        }
        // Undoes the row-level rotation and flip transforms.
        cv.restore()
    }

}
