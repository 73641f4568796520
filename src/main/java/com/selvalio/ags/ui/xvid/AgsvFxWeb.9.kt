package com.selvalio.ags.ui.xvid

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

// This file shows part 9 of 10 of the AgsvFxWeb object: the effect builders (sparkles, disco,
// scratch), the text and frame overlays, and a two-digit time helper. The other parts hold the
// members listed below, which this part uses:
//   fun fr(v: Double): Double
//   fun h(a: Double, b: Double): Double
//   fun nz(t: Double, s: Double): Double
//   fun on(t: Double, rate: Double, duty: Double, s: Double): Boolean
//   fun hue(i: Double, s: Double, l: Double): String
//   fun rgba(...), fun bRad(...)
//   private fun lin(c: DoubleArray): FloatArray
//   fun argb(c: DoubleArray, a: Double): Int   (a has a default)
//   fun argb(s: String, a: Double): Int        (a has a default)
//   private fun bOv(bm: Bitmap, mode: String?, a: Double): AgsvFxMay.Buoc
//   private fun bCol(c: DoubleArray, mode: String?, a: Double): AgsvFxMay.Buoc
//   private fun ve(m: M, draw: (Canvas) -> Unit): Bitmap
//   private fun bong(blur: Double): Float
//   fun drops(n: Double = 26.0): Op
//   class M
object AgsvFxWeb {

    fun interface Op { fun ra(m: M): List<AgsvFxMay.Buoc> }

    // ---- sparkles ----
    fun fw(k: Int, p: Double, n: Int, loe: Double): Op = Op { m ->
        var flash = 0.0
        val bm = ve(m) { c ->
            repeat(k) { j ->
                val ph = m.t / p + j.toDouble() / k
                val slot = kotlin.math.floor(ph)
                val age = fr(ph) * p
                // The cutoff at 1.8 matches the alpha curve below, which reaches 0 at age 1.8.
                if (age > 1.8) return@repeat
                val X = (0.15 + h(slot, j.toDouble()) * 0.7) * m.w
                val Y = (0.12 + h(slot, j + 9.0) * 0.4) * m.h
                val col = hue(h(slot, j + 3.0), 100.0, 65.0)
                val sp = m.r * (0.32 + h(slot, j + 5.0) * 0.12)
                // The flash starts at m.k * loe when a burst begins and falls to 0 at age 0.3. It
                // keeps the strongest value across bursts and is filled in while the draw block
                // runs.
                if (loe > 0 && age < 0.3) flash = max(flash, (1 - age / 0.3) * (m.k * loe))
                val pa = Paint(Paint.ANTI_ALIAS_FLAG)
                pa.xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
                pa.setShadowLayer(bong(m.r * 0.02), 0f, 0f, argb(col))
                repeat(n) { i ->
                    val a = i.toDouble() / n * 6.283185307179586 + h(i.toDouble(), slot) * 0.2
                    val v = sp * (0.6 + 0.4 * h(i.toDouble(), slot + 1.0))
                    // The spread eases out: at age 1 a particle has covered 1 - e^-3 ≈ 95% of v.
                    val d = v * (1 - exp(-3.0 * age))
                    val x = X + cos(a) * d
                    // A term that grows with age squared pulls particles down like gravity.
                    val y = Y + sin(a) * d + m.r * 0.12 * age * age
                    pa.color = argb(col, m.k * (1 - age / 1.8).pow(2.0) *
                        if (on(m.t + i, 18.0, 0.8, i.toDouble())) 1.0 else 0.4)
                    c.drawOval(RectF((x - m.r * 0.007).toFloat(), (y - m.r * 0.007).toFloat(),
                        (x + m.r * 0.007).toFloat(), (y + m.r * 0.007).toFloat()), pa)
                }
            }
        }
        buildList {
            // The flash layer is added only when some burst is younger than 0.3 and loe > 0.
            if (flash > 0) add(bCol(doubleArrayOf(1.0, 0.97, 0.88, 1.0), null, flash))
            add(bOv(bm, "lighter", 1.0))
        }
    }

    // ---- disco ----
    fun disco(n: Int = 4): Op = Op { m ->
        buildList {
            add(bCol(doubleArrayOf(0.23529411764705882, 0.1568627450980392, 0.35294117647058826, 1.0), "multiply", m.k * 0.6))
            repeat(n) { i ->
                val x = m.w * (0.5 + sin(m.t * (0.7 + i * 0.23) + i * 2) * 0.45)
                val y = m.h * (0.5 + cos(m.t * (0.9 + i * 0.17) + i) * 0.4)
                val r = m.r * 0.45
                val c = rgba(hue(i.toDouble() / n + m.t * 0.1, 100.0, 60.0))
                add(bRad(x, m.h - y, 0.0, r, c, 1.0, doubleArrayOf(0.0, 0.0, 0.0), 0.0, "screen", m.k * 0.8))
            }
        }
    }

    // ---- scratch ----
    fun scratch(n: Int = 2, bui: Int = 14): Op = Op { m ->
        val f = kotlin.math.floor(m.t * 12)
        listOf(bOv(ve(m) { c ->
            val al = m.k
            repeat(n) { i ->
                if (h(f, i + 30.0) >= 0.7) return@repeat
                val x = h(f, i.toDouble()) * m.w
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    // The stroke is never thinner than 1 px.
                    strokeWidth = max(1.0, m.r * 0.003).toFloat()
                    color = if (h(f, i + 9.0) < 0.5) argb(doubleArrayOf(1.0, 1.0, 0.9411764705882353), al * 0.55)
                            else argb(doubleArrayOf(0.0784313725490196, 0.0392156862745098, 0.0), al * 0.5)
                }
                c.drawPath(Path().apply {
                    moveTo(x.toFloat(), 0f)
                    cubicTo((x + m.w * 0.01).toFloat(), (m.h * 0.3).toFloat(), (x - m.w * 0.01).toFloat(), (m.h * 0.7).toFloat(), (x + m.w * 0.005).toFloat(), m.h.toFloat())
                }, p)
            }
            repeat(bui) { i ->
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = if (h(f, 70.0 + i) < 0.5) argb(doubleArrayOf(0.0, 0.0, 0.0), al * 0.6)
                            else argb(doubleArrayOf(1.0, 1.0, 1.0), al * 0.6)
                }
                val rx = m.r * 0.004 * (1 + h(f, 60.0 + i) * 3)
                val ry = m.r * 0.003 * (1 + h(f, 61.0 + i) * 2)
                // save/restore keeps each speck's translate and rotate from stacking onto the next
                // one.
                c.save()
                c.translate((h(f, 40.0 + i) * m.w).toFloat(), (h(f, 50.0 + i) * m.h).toFloat())
                // Canvas.rotate takes degrees, so the radian value is converted first.
                c.rotate(Math.toDegrees(h(f, i.toDouble()) * 3).toFloat())
                c.drawOval(RectF((-rx).toFloat(), (-ry).toFloat(), rx.toFloat(), ry.toFloat()), p)
                c.restore()
            }
            c.drawRect(0f, 0f, m.w.toFloat(), m.h.toFloat(), Paint().apply {
                color = argb(doubleArrayOf(1.0, 1.0, 1.0),
                    max(0.0, al * 0.07 * (1 + nz(m.t * 18, 5.0))))
            })
        }, null, 1.0))
    }

    // ==================================================================
    // khung / cài sẵn TV
    // ==================================================================

    private fun text(c: Canvas, s: String, x: Double, y: Double, sz: Double, col: Int,
                     right: Boolean = false, bottom: Boolean = false, glow: Pair<Float, Int>? = null) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textSize = sz.toFloat(); color = col
            if (glow != null) setShadowLayer(glow.first, 0f, 0f, glow.second)
        }
        val fm = p.fontMetrics
        val w = p.measureText(s)
        val h = fm.descent - fm.ascent
        // With right or bottom set, x or y is the right or bottom edge. Subtracting the negative
        // ascent moves the baseline down so that the top of the text box sits at y.
        c.drawText(s, (x - if (right) w.toDouble() else 0.0).toFloat(),
            (y - (if (bottom) h.toDouble() else 0.0) - fm.ascent).toFloat(), p)
    }

    fun frame(kieu: String): Op = Op { m ->
        val w = m.w; val h = m.h; val R = m.r; val t = m.t
        if (kieu == "polaroid") {
            val p = 0.06 * R
            val iw = w - 2 * p; val ih = h - p - 0.2 * R
            // This is a cover scale: the larger ratio wins, so the sampled source area fills the
            // window on both axes. For example, w = h = R = 1000 gives p = 60, iw = 880, ih = 740
            // and k = 0.88, so sw = 1000, sh ≈ 840.9, cx = 0 and cy ≈ 79.5.
            val k = max(iw / w, ih / h)
            val sw = iw / k; val sh = ih / k
            val cx = (w - sw) / 2; val cy = (h - sh) / 2
            // Output pixels that fail the bounds test get vec4(0), so the paper colour uGiay shows
            // through; pixels that pass are composited over the paper as c + paper * (1 - alpha).
            return@Op listOf(AgsvFxMay.Buoc(
                "uniform vec4 uIn; uniform vec4 uCrop; uniform vec3 uGiay;\n" +
                    "void main() { vec2 d = D(); vec2 p = (d - uIn.xy + uCrop.xy)/uCrop.z; " +
                    "vec4 c = (p.x >= uCrop.x && p.y >= uCrop.y && p.x <= uSize.x - uCrop.x && p.y <= uSize.y - uCrop.y) " +
                    "? texture2D(uTex, p/uSize) : vec4(0.0); " +
                    "gl_FragColor = c + vec4(uGiay, 1.0)*(1.0 - c.a); }") {
                // uIn.y is h - p - ih, which equals 0.2R, the width of the wide border strip,
                // while the other three sides get p.
                it.setFloatsUniform("uIn", floatArrayOf(p.toFloat(), (h - p - ih).toFloat(), iw.toFloat(), ih.toFloat()))
                it.setFloatsUniform("uCrop", floatArrayOf(cx.toFloat(), cy.toFloat(), k.toFloat(), 0f))
                it.setFloatsUniform("uGiay", lin(doubleArrayOf(0.9607843137254902, 0.9490196078431372, 0.9176470588235294)))
            })
        }
        listOf(bOv(ve(m) { c ->
            when (kieu) {
                "cinema" -> {
                    // The bar height is the larger of 8% of the height and a 2.39:1 letterbox. For
                    // 1920x1080 that is max(86.4, 138.3) = 138.3.
                    val b = max(h * 0.08, (h - w / 2.39) / 2)
                    val dp = Paint().apply { color = argb("#000") }
                    c.drawRect(0f, 0f, w.toFloat(), b.toFloat(), dp)
                    c.drawRect(0f, (h - b).toFloat(), w.toFloat(), h.toFloat(), dp)
                }
                "tv", "tron" -> {
                    val hole = Path().also {
                        if (kieu == "tv") it.addRoundRect(RectF((0.06 * R).toFloat(), (0.06 * R).toFloat(),
                            (w - 0.06 * R).toFloat(), (h - 0.06 * R).toFloat()),
                            (0.14 * R).toFloat(), (0.14 * R).toFloat(), Path.Direction.CW)
                        else it.addOval(RectF((w / 2 - 0.48 * R).toFloat(), (h / 2 - 0.48 * R).toFloat(),
                            (w / 2 + 0.48 * R).toFloat(), (h / 2 + 0.48 * R).toFloat()), Path.Direction.CW)
                    }
                    val p = Path().apply {
                        // EVEN_ODD leaves the hole inside the rectangle unfilled, so only the
                        // surround is painted.
                        fillType = Path.FillType.EVEN_ODD
                        // The rectangle overshoots the canvas by 10 px so antialiasing never
                        // leaves a seam at the edges.
                        addRect(-10f, -10f, (w + 10).toFloat(), (10 + h).toFloat(), Path.Direction.CW)
                        addPath(hole)
                    }
                    c.drawPath(p, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = argb(doubleArrayOf(0.043137254901960784, 0.043137254901960784, 0.043137254901960784))
                    })
                    val sc = if (kieu == "tv") argb(doubleArrayOf(0.0, 0.0, 0.0), 0.6) else argb(doubleArrayOf(0.8627450980392157, 0.9215686274509803, 1.0), 0.8)
                    c.drawPath(hole, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE
                        strokeWidth = (0.012 * R).toFloat(); color = sc
                        setShadowLayer(bong(0.05 * R), 0f, 0f,
                            if (kieu == "tv") argb(doubleArrayOf(0.0, 0.0, 0.0)) else argb("#bfe0ff"))
                    })
                }
                "ngay" -> text(c, "'26 10 12", w - 0.07 * R, h - 0.06 * R, 8 * R / 100,
                    argb(doubleArrayOf(1.0, 0.6039215686274509, 0.1803921568627451)), true, true,
                    bong(R * 0.025) to argb("#ff6a00"))
                "vhs", "rec" -> {
                    val pad = 0.05 * R
                    val sec = t % 60
                    // For example, t = 3725.4 gives "01:02:05".
                    val tcs = "${tc(t / 3600)}:${tc(t / 60 % 60)}:${tc(sec)}"
                    val sz = 7 * R / 100
                    val glow = bong(0.01 * R) to argb(doubleArrayOf(0.0, 0.0, 0.0))
                    val tr = argb("#fff")
                    if (kieu == "vhs") {
                        text(c, "PLAY ▶", 0.08 * R, 0.07 * R, sz, tr, glow = glow)
                        text(c, "SP", w - 0.22 * R, 0.07 * R, sz, tr, glow = glow)
                        text(c, tcs, 0.08 * R, h - 0.15 * R, sz, tr, glow = glow)
                        text(c, "OCT.12 2026", w - 0.58 * R, h - 0.15 * R, sz, tr, glow = glow)
                    } else {
                        // The dot shows during the first half of each second.
                        if (fr(t) < 0.5) {
                            val dot = RectF((0.09 * R).toFloat(), (0.08 * R).toFloat(), (0.15 * R).toFloat(), (0.14 * R).toFloat())
                            c.drawOval(dot, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb("#ff2a2a"); setShadowLayer(glow.first, 0f, 0f, glow.second) })
                        }
                        text(c, "REC", 0.18 * R, 0.075 * R, sz, tr, glow = glow)
                        text(c, tcs, w - 0.5 * R, 0.075 * R, sz, tr, glow = glow)
                        val sp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            style = Paint.Style.STROKE; color = tr
                            strokeWidth = (0.008 * R).toFloat()
                            setShadowLayer(glow.first, 0f, 0f, glow.second)
                        }
                        val b = 0.1 * R
                        // Each entry holds a corner x and y plus the signs that point its two arms
                        // inward.
                        listOf(doubleArrayOf(pad, pad, 1.0, 1.0), doubleArrayOf(w - pad, pad, -1.0, 1.0),
                            doubleArrayOf(pad, h - pad, 1.0, -1.0), doubleArrayOf(w - pad, h - pad, -1.0, -1.0)).forEach { s ->
                            c.drawPath(Path().apply {
                                // This draws the vertical arm's end, then the corner, then the
                                // horizontal arm's end, with both arms b long.
                                moveTo(s[0].toFloat(), (s[1] + s[3] * b).toFloat()); lineTo(s[0].toFloat(), s[1].toFloat()); lineTo((s[0] + s[2] * b).toFloat(), s[1].toFloat())
                            }, sp)
                        }
                        // pin
                        c.drawRect((w - 0.2 * R).toFloat(), (h - 0.13 * R).toFloat(), (w - 0.1 * R).toFloat(), (h - 0.08 * R).toFloat(), sp)
                        c.drawRect((w - 0.19 * R).toFloat(), (h - 0.12 * R).toFloat(), (w - 0.13 * R).toFloat(), (h - 0.09 * R).toFloat(),
                            Paint().apply { color = tr; setShadowLayer(glow.first, 0f, 0f, glow.second) })
                    }
                }
                "phim" -> {
                    val b = h * 0.1
                    val hole = b * 1.2
                    // The offset wraps every hole pitch, so starting at -o always covers the left
                    // edge while the holes scroll at 0.6 pitch per second.
                    val o = fr(t * 0.6) * hole
                    val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb("#111") }
                    c.drawRect(0f, 0f, w.toFloat(), b.toFloat(), dp)
                    c.drawRect(0f, (h - b).toFloat(), w.toFloat(), h.toFloat(), dp)
                    val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb("#f2ead8") }
                    var x = -o
                    while (x < w) {
                        // Holes are 0.44b tall and sit 0.28b from the outer edge, leaving a 0.28b
                        // margin on both sides within each bar.
                        for (y in listOf(0.28 * b, h - 0.72 * b)) {
                            c.drawRoundRect(RectF(x.toFloat(), y.toFloat(), (x + hole * 0.5).toFloat(), (y + b * 0.44).toFloat()),
                                (b * 0.08).toFloat(), (b * 0.08).toFloat(), lp)
                        }
                        x += hole
                    }
                }
                else -> Unit
            }
        }, null, 1.0))
    }

    /**
     * toInt truncates, so fractions are dropped. Values of 100 or more print wider than two
     * digits.
     */
    private fun tc(n: Double): String = "%02d".format(n.toInt())
}
