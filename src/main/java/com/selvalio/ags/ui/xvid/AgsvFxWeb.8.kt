package com.selvalio.ags.ui.xvid

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

object AgsvFxWeb {
    /** Sinh các bước ghi đè (hoặc bước pha nền) cho một khung [M]. */
    fun interface Op {
        fun ra(m: M): List<AgsvFxMay.Buoc>
    }

    // ============ PARTICLES ============

    private fun particleDraw(n: Int, o: P, m: M, c: Canvas) {
        val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            when (o.mode) {
                "lighter" -> xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
                "screen" -> xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
            }
        }
        for (i in 0 until n) {
            val fi = i.toDouble()
            val s = L(o.sz[0], o.sz[1], h(fi, o.seed + 1).let { it * it }) * m.r / 100.0
            // Maps h onto 0.45..1.0 for h in 0..1, so no particle stands still.
            val sp = 0.55 * h(fi, o.seed + 1) + 0.45
            // The span is widened by 4·s and shifted by -2·s, so a particle of size s is fully off
            // the canvas at both ends of the wrap.
            val y = fr(h(fi, o.seed + 2) + m.t * o.vy * sp) * (m.h + 4 * s) - 2 * s
            val x = fr(h(fi, o.seed + 3) + m.t * o.vx * sp +
                    o.sw * sin(m.t * o.sf * 2 * PI * sp + h(fi, o.seed + 4) * 2 * PI)) *
                    (m.w + 4 * s) - 2 * s
            // With nhay > 0, alpha swings between a·(1-nhay) and a, at a per-particle rate.
            var al = o.a * (if (o.nhay > 0) 1 - o.nhay + o.nhay * (0.5 + 0.5 * sin(m.t * (4 + h(fi, 7.0) * 6) + fi)) else 1.0)
            if (o.mo > 0) al *= cl(y / m.h * 1.4) // hiện dần theo chiều rơi
            if (al <= 0.01) continue
            // A leading "hue" entry gives each particle its own hue. Otherwise the colours cycle
            // by index.
            val cc = if (o.col.firstOrNull() == "hue") hue(h(fi, o.seed + 5)) else o.col[i % o.col.size]
            c.save()
            c.translate(x.toFloat(), y.toFloat())
            // The shadow is set on a copy, so the glow never leaks into base.
            val bp = Paint(base).apply { if (o.gl > 0) setShadowLayer(bong(o.gl * s), 0f, 0f, argb(cc)) }
            // Drops point along their motion vector, scaled to the frame's aspect.
            val ang = if (o.sh == "drop") -atan2(o.vx * m.w, o.vy * m.h)
                else o.quay * m.t * (h(fi, 6.0) - 0.5) * 2 * PI + h(fi, 8.0) * 2 * PI
            c.rotate(Math.toDegrees(ang).toFloat())
            // A cosine Y-scale flips the shape edge-on and back, giving a flutter.
            if (o.lat > 0) c.scale(1f, cos(m.t * o.lat * (1 + h(fi, 9.0)) + fi).toFloat())
            shape(c, o.sh, s, cc, al, bp)
            c.restore()
        }
    }

    private fun particles(
        n: Double, sh: String, sz: List<Double>, vy: Double = 0.12, vx: Double = 0.0, sw: Double = 0.0,
        sf: Double = 0.4, quay: Double = 0.0, nhay: Double = 0.0, gl: Double = 0.0, a: Double = 1.0,
        mode: String? = null, col: List<String> = listOf("#fff"), seed: Double = 0.0,
        lat: Double = 0.0, mo: Double = 0.0,
    ): Op = parts(
        P(n, sh, sz.toDoubleArray(), vy, vx, sw, sf, quay, nhay, gl, a, mode, col, seed, lat, mo),
    )


    // ============ SÉT (lightning) ============

    fun bolt(per: Double = 2.2, col: String = "#d8ecff", loe: Double = 0.85,
             neon: Boolean = false, n: Int = 1,
    ) = Op { m ->
        val t = m.t
        var flash = 0.0
        data class Draw(val sid: Double, val b: Int)
        val draws = ArrayList<Draw>()
        for (b in 0 until n) {
            val fb = b.toDouble()
            val sid = floor(t / per + fb * 0.37)          // ~lệch pha để ko sét đồng bộ
            /**
             * Each bolt gets its own phase offset of 0.37 period. Its start falls in the first
             * half of that period: with per=2.2, b=0 and t=3.0, sid=1 and t0 lies between 2.2 and
             * 3.3.
             */
            val t0 = (sid - 0.37 * fb) * per + h(sid, fb) * per * 0.5
            val dt = t - t0
            /**
             * A strike lasts 0.4 s. Outside that window this bolt adds neither flash nor lines.
             */
            if (dt < 0 || dt > 0.4) continue
            /**
             * Flash decays as exp(-9·dt), down to about 0.027 at dt=0.4. The brightest bolt wins;
             * flashes are not summed.
             */
            if (!neon && loe > 0) flash = max(flash, m.k * loe * exp(-dt * 9))
            // ★ fork chớp, mỗi cú ĐỔI SÉT → quỹ đạo khác.
            if (dt < 0.07 || (dt > 0.11 && dt < 0.17) || (dt > 0.23 && dt < 0.32)) draws.add(Draw(sid, b))
        }
        val out = ArrayList<AgsvFxMay.Buoc>()
        if (flash > 0) out.add(bCol(doubleArrayOf(1.0, 1.0, 1.0, 1.0), "screen", flash))
        if (draws.isNotEmpty()) {
            val bm = ve(m) { c ->
                val p2 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
                }
                for (d in draws) {
                    val cc = if (neon) hue(h(d.sid, 11 + d.b.toDouble())) else col
                    // đường sét zigzag ngẫu nhiên
                    val segN = 16
                    val pts = ArrayList<DoubleArray>()
                    val x0 = (h(d.sid, 1 + d.b.toDouble()) * 0.7 + 0.15) * m.w
                    // A vertical bolt starts just above the top edge. Neon bolts run sideways from
                    // a random point.
                    val y0 = if (neon) (h(d.sid, 2 + d.b.toDouble()) * 0.7 + 0.15) * m.h else -5.0
                    var px0 = x0; var py0 = y0
                    // Inclusive range: segN+1 = 17 points and 16 segments.
                    for (j in 0 .. segN) {
                        pts.add(doubleArrayOf(px0, py0))
                        if (neon) {
                            // 16 steps of 1.1·w/16 cover 1.1·w horizontally.
                            px0 += m.w / segN * 1.1
                            py0 += (h(d.sid, j + 40.0 * d.b) - 0.5) * m.h * 0.12
                        } else {
                            px0 += (h(d.sid, j + 40.0 * d.b) - 0.5) * m.w * 0.09
                            py0 += m.h / segN
                        }
                    }
                    if (neon) for (pp in pts) pp[0] -= m.w * 0.05  // canh khung
                    // The glow pass goes first, so the white core is added on top of it.
                    boltLine(p2, m, c, pts, m.r * 0.012, argb(cc), m.r * 0.06)   // thick glow
                    boltLine(p2, m, c, pts, m.r * 0.004, argb("#fff"), 0.0)       // fine white core
                    // nhánh fork
                    if (!neon) for (j in 3 until segN - 2 step 4) {
                        if (h(d.sid, j + 77.0) < 0.6) {
                            val bp = pts[j]; val branch = ArrayList<DoubleArray>()
                            var bx = bp[0]; var by = bp[1]
                            branch.add(doubleArrayOf(bx, by))
                            val dir = if (h(d.sid, j + 5.0) < 0.5) -1.0 else 1.0
                            for (k in 0 until 5) {
                                bx += m.w * dir * (0.02 + h(d.sid, j * 9.0 + k) * 0.04)
                                by += (m.h / segN) * 0.8
                                branch.add(doubleArrayOf(bx, by))
                            }
                            boltLine(p2, m, c, branch, m.r * 0.004, argb(cc), m.r * 0.06)
                        }
                    }
                }
            }
            out.add(bOv(bm, "lighter", 1.0))
        }
        out
    }

    private fun boltLine(p: Paint, m: M, c: Canvas, pts: List<DoubleArray>,
                          w: Double, color: Int, glow: Double) {
        val path = Path()
        for ((i, pt) in pts.withIndex()) {
            if (i == 0) path.moveTo(pt[0].toFloat(), pt[1].toFloat()) else path.lineTo(pt[0].toFloat(), pt[1].toFloat())
        }
        p.strokeWidth = w.toFloat(); p.color = color
        // Setting p.color just above also resets the alpha, so this m.k scale applies once per
        // call even though the paint is reused.
        p.alpha = (p.alpha * m.k).roundToInt().coerceIn(0, 255)
        // The paint is shared by every line, so the shadow must be cleared for the core pass or
        // the previous glow would carry over.
        if (glow > 0) p.setShadowLayer(bong(glow), 0f, 0f, color) else p.clearShadowLayer()
        c.drawPath(path, p)
    }

    // ============ SPECIAL — light leaks & rays ============

    fun leak(cols: List<String> = listOf("255,140,40", "255,60,90"),
             a: (Double, Double) -> Double, sp: Double = 0.25,
    ) = Op { m ->
        val v = a(m.t, m.k)
        // Zero intensity emits no steps at all.
        if (v <= 0.0) emptyList()
        else cols.mapIndexed { i, s ->
            val d = i.toDouble(); val ds = rgbStr(s)
            bRad(
                m.w * (0.5 + 0.7 * nz(m.t * sp + d * 7, d + 1)),
                m.h - m.h * (0.5 + 0.7 * nz(m.t * sp + d * 13, d + 4)),
                0.0, max(1.0, m.r * (0.9 + 0.5 * nz(m.t * sp, d + 8))),
                ds, cl(v), ds, 0.0, "screen", 1.0,
            )
        }
    }

    /**
     * A constant strength is scaled by m.k.
     */
    fun leak(cols: List<String>, a: Double, sp: Double = 0.25) = leak(cols, { _, k -> a * k }, sp)

    /** Tia quét quạt. */
    fun rays(px: Double = 0.1, py: Double = -0.1, col: String = "255,230,170",
             n: Int = 9, a: Double = 0.35,
    ) = ovOp("screen") { c, m ->
        val x = m.w * px
        val y = m.h * py
        // 1.2× the diagonal lets every wedge reach past the far corners.
        val rr = hypot(m.w, m.h) * 1.2
        val k = rgbStr(col)
        val base = atan2(m.h / 2 - y, m.w / 2 - x)
        val path = Path()
        for (i in 0 until n) {
            // Offsets of i - n/2 centre the fan on the line to the frame centre: n=9 spans about
            // ±0.64 rad.
            val a0 = base + (i - n / 2.0) * 0.16 + sin(m.t * 0.7 + i * 2.1) * 0.05
            // Half-width stays between 0.03 and about 0.09 rad.
            val w = h(i.toDouble(), 3.0) * 0.03 * (1 + sin(m.t * 1.3 + i)) + 0.03
            path.moveTo(x.toFloat(), y.toFloat())
            path.lineTo((cos(a0 - w) * rr + x).toFloat(), (sin(a0 - w) * rr + y).toFloat())
            path.lineTo((cos(a0 + w) * rr + x).toFloat(), (sin(a0 + w) * rr + y).toFloat())
            path.close()
        }
        c.save()
        // All wedges are clipped at once, and one gradient circle fills them.
        c.clipPath(path)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(x.toFloat(), y.toFloat(), rr.toFloat(),
                intArrayOf(argb(k, a * m.k), argb(k, 0.0)), null, Shader.TileMode.CLAMP)
        }
        c.drawCircle(x.toFloat(), y.toFloat(), rr.toFloat(), paint)
        c.restore()
    }

    /** Lóa ống kính: quầng sáng chính và các vệt ma dọc trục tới tâm khung. */
    fun flare() = ovOp("screen") { c, m ->
        val x = m.w * (sin(m.t * 0.4) * 0.15 + 0.25)
        val y = m.h * (cos(m.t * 0.5) * 0.08 + 0.2)
        val dx = m.w / 2 - x
        val dy = m.h / 2 - y
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(x.toFloat(), y.toFloat(), (m.r * 0.5).toFloat(),
                intArrayOf(
                    argb(doubleArrayOf(1.0, 250 / 255.0, 230 / 255.0), m.k * 0.95),
                    argb(doubleArrayOf(1.0, 200 / 255.0, 120 / 255.0), m.k * 0.5),
                    argb(doubleArrayOf(1.0, 160 / 255.0, 60 / 255.0), 0.0),
                ),
                floatArrayOf(0f, 0.15f, 1f), Shader.TileMode.CLAMP)
        }
        c.drawCircle(x.toFloat(), y.toFloat(), (m.r * 0.5).toFloat(), glow)
        // Ghosts sit on the line from the light through the centre. d=1 is the centre, so d>1
        // mirrors past it.
        for ((d, r, col) in listOf(
            Triple(0.5, 0.05, "120,200,255"),
            Triple(0.9, 0.1, "255,120,200"),
            Triple(1.3, 0.03, "255,240,160"),
            Triple(1.7, 0.14, "120,255,200"),
            Triple(2.1, 0.06, "200,150,255"),
        )) {
            val oval = RectF((x + dx * d - m.r * r).toFloat(), (y + dy * d - m.r * r).toFloat(),
                (x + dx * d + m.r * r).toFloat(), (y + dy * d + m.r * r).toFloat())
            c.drawOval(oval, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb(rgbStr(col), m.k * 0.22) })
        }
    }
}
