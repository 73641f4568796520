package com.selvalio.ags.ui.xvid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// This file holds the CSS-like colour matrix parsing, the mirror, grid, flute, overlay and
// particle effects, and the canvas shape drawing of the AgsvFxWeb object.
// Members used here, declared in the object's other parts:
//   fun cl(v: Double): Double
//   fun rgba(s0: String): DoubleArray
//   fun argb(c: DoubleArray, a: Double): Int
//   fun argb(s: String, a: Double): Int
//   fun bCol(...): AgsvFxMay.Buoc
//   fun bOv(...): AgsvFxMay.Buoc
//   private fun matHang(r: List<Double>, g: List<Double>, b: List<Double>, bias: List<Double>): Mat
//   private fun matSat(s: Double): Mat
//   private fun matHue(a: Double): Mat
//   fun vig(a: (Double, Double) -> Double, col: String, r0: Double): Op
//   private fun partsLambda(n: Int, o: P, m: M, c: Canvas)
//   class Cell
//   class M
//   class Mat
//   class P
object AgsvFxWeb {
    private val reCss = Regex("([a-z-]+)\\(([^)]*)\\)")

    fun interface Op {
        fun ra(m: M): List<AgsvFxMay.Buoc>
    }

    fun vig(a: Double = 0.7, col: String = "0,0,0", r0: Double = 0.45): Op {
        // Strength rises linearly with m.k and is a at k = 1.
        return vig({ _, k -> a * k }, col, r0)
    }

    fun mirror(x: Boolean, y: Boolean): Op {
        // The x flag makes pixels past half the width sample the mirrored left half. The y flag
        // makes pixels below half the height sample the upper half.
        return Op { _ ->
            listOf(AgsvFxMay.Buoc("uniform vec2 uXY;\nvoid main() { vec2 q = D(); if (uXY.y > 0.5 && q.y < uSize.y*0.5) q.y = uSize.y - q.y; if (uXY.x > 0.5 && q.x > uSize.x*0.5) q.x = uSize.x - q.x; gl_FragColor = S(q); }") { g ->
                g.setFloatsUniform("uXY", floatArrayOf(if (x) 1f else 0f, if (y) 1f else 0f))
            })
        }
    }

    fun grid(nx: Int, ny: Int, gap: Double = 0.0, per: ((Int, Double, Double) -> Cell?)? = null): Op {
        return Op { m ->
            val g = m.r * gap / 100
            // There are nx + 1 gaps, one at each outer edge. Example: w 1000, nx 3, g 10 gives cw
            // = (1000 - 40) / 3 = 320.
            val cw = (m.w - (nx + 1) * g) / nx
            val ch = (m.h - (ny + 1) * g) / ny
            // Scale that makes the whole source cover one cell, and the centred crop it leaves
            val k = max(cw / m.w, ch / m.h)
            // Source region that maps onto one cell at scale k; the excess on the looser axis is
            // trimmed equally from both sides by cx and cy.
            val sw = cw / k
            val sh = ch / k
            val cx = (m.w - sw) / 2
            val cy = (m.h - sh) / 2
            // Opaque black underneath, so gaps and skipped cells show black.
            val o = arrayListOf(AgsvFxMay.Buoc("//SRC"), bCol(doubleArrayOf(0.0, 0.0, 0.0, 1.0), null, 1.0))
            for (j in 0 until ny) {
                for (i in 0 until nx) {
                    // A null from per leaves that cell empty. Cells are indexed row by row, j * nx
                    // + i.
                    val v = if (per == null) Cell() else per(j * nx + i, m.t, m.k) ?: continue
                    val mt = matCss(v.f)
                    val x0 = i * (cw + g) + g
                    // Rows count from the far edge of y: row 0 gets y0 = m.h - g - ch, and each
                    // later row moves down by ch + g.
                    val y0 = m.h - (j * (ch + g) + g) - ch
                    // uLat flips the cell horizontally. Colour is scaled by uAa and composited
                    // over what is already drawn.
                    o.add(AgsvFxMay.Buoc("uniform sampler2D uSrc; uniform vec4 uDst; uniform vec4 uCrop; uniform float uLat, uAa; uniform mat3 uM; uniform vec3 uB;\nvoid main() { vec2 d = D(); vec4 o = texture2D(uTex, v);\n { vec2 l = d - uDst.xy; if (uLat > 0.5) l.x = uDst.z - l.x; vec2 p = (l + uCrop.xy)/uCrop.z; if (p.x >= uCrop.x && p.y >= uCrop.y && p.x <= uSize.x - uCrop.x && p.y <= uSize.y - uCrop.y) { vec4 c = texture2D(uSrc, p/uSize); c = vec4(uM*c.rgb + uB, c.a)*uAa; o = c + o*(1.0 - c.a); } }\n gl_FragColor = o; }") { gp ->
                        gp.setFloatsUniform("uDst", floatArrayOf(x0.toFloat(), y0.toFloat(), cw.toFloat(), ch.toFloat()))
                        gp.setFloatsUniform("uCrop", floatArrayOf(cx.toFloat(), cy.toFloat(), k.toFloat(), 0f))
                        gp.setFloatUniform("uLat", if (v.lat) 1f else 0f)
                        gp.setFloatUniform("uAa", v.a.toFloat())
                        // Transposed into column-major order for the GL mat3
                        gp.setFloatsUniform("uM", FloatArray(9) { mt.m[it % 3 * 3 + it / 3].toFloat() })
                        gp.setFloatsUniform("uB", FloatArray(3) { mt.b[it].toFloat() })
                    })
                }
            }
            o
        }
    }

    // Chains CSS filter functions (saturate, grayscale, contrast, hue-rotate, brightness) into one colour matrix
    private fun matCss(s: String): Mat {
        var cur = Mat()
        for (mt in reCss.findAll(s)) {
            val f = mt.groupValues[1]
            // Everything but digits, dots and minus signs is dropped, so "90deg" reads as 90.
            // Unparsable text gives 0.0.
            val v = mt.groupValues[2].filter { it in "0123456789.-" }.toDoubleOrNull() ?: 0.0
            val mat = when (f) {
                "saturate" -> matSat(max(0.0, v))
                "grayscale" -> {
                    val a = cl(v)
                    // Luminance weights of Rec. 709. With a = 0 the rows reduce to the identity,
                    // and with a = 1 every channel becomes the same weighted sum.
                    val l = listOf(0.2126, 0.7152, 0.0722)
                    matHang(
                        listOf(1 - a + l[0] * a, l[0] * a, l[0] * a),
                        listOf(l[1] * a, 1 - a + l[1] * a, l[1] * a),
                        listOf(l[2] * a, l[2] * a, 1 - a + l[2] * a)
                    )
                }
                "contrast" -> {
                    // The bias (1 - v) * 0.5 keeps mid-grey fixed: 0.5 * v + (1 - v) * 0.5 = 0.5
                    // for any v, so only distances from 0.5 scale.
                    val b = (1 - v) * 0.5
                    matHang(
                        listOf(v, 0.0, 0.0),
                        listOf(0.0, v, 0.0),
                        listOf(0.0, 0.0, v),
                        listOf(b, b, b)
                    )
                }
                "hue-rotate" -> matHue(v * PI / 180)
                "brightness" -> matHang(
                    listOf(v, 0.0, 0.0),
                    listOf(0.0, v, 0.0),
                    listOf(0.0, 0.0, v)
                )
                else -> Mat()
            }
            cur = cur.sau(mat)
        }
        return cur
    }

    fun flute(n: Int = 14, z: Double = 2.2): Op {
        // In each of the n strips, the source is scaled by z about the strip. A white sheen is
        // laid over the first 35 % and darkening over the rest. sRGB values go through lin1 before
        // blending, and the output is always opaque.
        return Op { m ->
            listOf(AgsvFxMay.Buoc("uniform float uN, uZ, k;\nfloat lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }\nvoid main() { vec2 d = D(); float sw = uSize.x/uN; float i = floor(d.x/sw); float x0 = i*sw; float mn = max(0.0, x0 - sw*(uZ-1.0)/2.0); float sx = (d.x - x0 + mn)*uZ; vec4 o = (sx >= mn && sx <= mn + sw*uZ) ? S(vec2(sx, d.y)) : vec4(0.0, 0.0, 0.0, 1.0);\n float u = (d.x - x0)/sw; vec4 c = u < 0.35 ? vec4(1.0, 1.0, 1.0, 0.22*k*(1.0 - u/0.35)) : vec4(vec3(1.0 - (u-0.35)/0.65), 0.18*k*(u-0.35)/0.65);\n vec3 cl = vec3(lin1(c.r), lin1(c.g), lin1(c.b)); gl_FragColor = vec4(cl*c.a + o.rgb*(1.0 - c.a), 1.0); }") { g ->
                g.setFloatUniform("uN", n.toFloat())
                g.setFloatUniform("uZ", z.toFloat())
                g.setFloatUniform("k", m.k.toFloat())
            })
        }
    }

    // Draws into a bitmap whose longer side is at most 720 px, in frame coordinates
    private fun ve(m: M, draw: (Canvas) -> Unit): Bitmap {
        // Never upscales. Example: 1920x1080 gives s = 0.375 and a 720x405 bitmap.
        val s = min(1.0, 720 / max(m.w, m.h))
        // At least 1 px per side, because createBitmap rejects a zero size.
        val bw = max(1, (m.w * s).toInt())
        val bh = max(1, (m.h * s).toInt())
        val bm = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        // Lets callers draw in frame units whatever the bitmap size.
        c.scale(s.toFloat(), s.toFloat())
        draw(c)
        return bm
    }

    private fun ovOp(md: String, draw: (Canvas, M) -> Unit): Op {
        return Op { m ->
            listOf(bOv(ve(m) { draw(it, m) }, md, 1.0))
        }
    }

    private fun bong(blur: Double): Float {
        // Inverts sigma = 0.57735 * r + 0.5 with blur / 2 as sigma, floored at 0.01. Example: blur
        // 10 gives (5 - 0.5) / 0.57735 ≈ 7.79.
        return max(0.01, (blur / 2 - 0.5) / 0.57735).toFloat()
    }

    private fun paint(col: String, a: Double = 1.0): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply { color = argb(col, a) }
    }

    // Draws one particle shape of size s centred on the canvas origin
    private fun shape(c: Canvas, sh: String, s: Double, col: String, al: Double, base: Paint) {
        // A copy, so base keeps its colour and settings for later shapes.
        val p = Paint(base).apply { color = argb(col, al) }
        val sf = s.toFloat()
        when (sh) {
            "bubble" -> {
                p.style = Paint.Style.STROKE
                p.strokeWidth = 0.05f * sf
                c.drawOval(RectF(-sf / 2, -sf / 2, sf / 2, sf / 2), p)
                // Highlight of radius 0.09 * s, centred at (-0.17 * s, -0.17 * s).
                val q = Paint(base).apply { color = argb(col, 0.8 * al) }
                c.drawOval(
                    RectF(
                        (-s * 0.17 - s * 0.09).toFloat(), (-s * 0.17 - s * 0.09).toFloat(),
                        (-s * 0.17 + s * 0.09).toFloat(), (-s * 0.17 + 0.09 * s).toFloat()
                    ), q
                )
            }
            "dot" -> c.drawOval(RectF(-sf / 2, -sf / 2, sf / 2, sf / 2), p)
            "drop" -> {
                p.style = Paint.Style.STROKE
                p.strokeWidth = max(1.0, 0.12 * s).toFloat()
                // Vertical streak 6 * s long, with stroke width never below 1 px.
                c.drawLine(0f, (-s * 3).toFloat(), 0f, (s * 3).toFloat(), p)
            }
            "rect" -> c.drawRect(-sf / 2, -sf / 4, sf / 2, sf / 4, p)
            "soft" -> soft(c, s, col, al, base)
            "star", "star5" -> {
                // Outer points alternate with inner ones. "star" has 4 tips and inner radius 0.1 *
                // s; "star5" has 5 tips and 0.2 * s.
                val n = if (sh == "star") 8 else 10
                val path = Path()
                for (j in 0 until n) {
                    val r = if (j % 2 == 1) {
                        if (sh != "star") s * 0.2 else 0.1 * s
                    } else {
                        0.5 * s
                    }
                    // The -PI / 2 offset puts the first "star5" tip straight up, at negative y.
                    val a = j * 2 * PI / n - (if (sh == "star5") PI / 2 else 0.0)
                    if (j == 0) {
                        path.moveTo((cos(a) * r).toFloat(), (sin(a) * r).toFloat())
                    } else {
                        path.lineTo((cos(a) * r).toFloat(), (sin(a) * r).toFloat())
                    }
                }
                path.close()
                c.drawPath(path, p)
            }
            "bokeh" -> {
                p.color = argb(col, 0.45 * al)
                c.drawOval(RectF(-sf / 2, -sf / 2, sf / 2, sf / 2), p)
                p.color = argb(col, min(1.0, 0.72 * al))
                p.style = Paint.Style.STROKE
                p.strokeWidth = 0.06f * sf
                c.drawOval(RectF(-sf / 2, -sf / 2, sf / 2, sf / 2), p)
            }
            "flake" -> {
                // Below 8 px the spokes would blur together, so a soft dot 1.4 times larger is
                // drawn instead.
                if (s < 8.0) {
                    soft(c, s * 1.4, col, al, base)
                    return
                }
                p.style = Paint.Style.STROKE
                p.strokeWidth = 0.08f * sf
                val path = Path()
                for (j in 0 until 6) {
                    val a = j * 2 * PI / 6
                    val x = cos(a) * s / 2
                    val y = sin(a) * s / 2
                    path.moveTo(0f, 0f)
                    path.lineTo(x.toFloat(), y.toFloat())
                    // A V-shaped barb on each of the six spokes, with its point at 70 % of the
                    // spoke length.
                    path.moveTo((x * 0.55 + y * 0.15).toFloat(), (y * 0.55 - x * 0.15).toFloat())
                    path.lineTo((x * 0.7).toFloat(), (y * 0.7).toFloat())
                    path.lineTo((x * 0.55 - y * 0.15).toFloat(), (y * 0.55 + 0.15 * x).toFloat())
                }
                c.drawPath(path, p)
            }
            "heart" -> {
                val path = Path()
                // Starts at the bottom tip. The two curves mirror each other about x = 0.
                path.moveTo(0f, (s * 0.38).toFloat())
                path.cubicTo(
                    (-s * 0.95).toFloat(), (-s * 0.2).toFloat(), (-s * 0.38).toFloat(), (-s * 0.85).toFloat(),
                    0f, (-s * 0.3).toFloat()
                )
                path.cubicTo(
                    (s * 0.38).toFloat(), (-s * 0.85).toFloat(), (s * 0.95).toFloat(), (-s * 0.2).toFloat(),
                    0f, (s * 0.38).toFloat()
                )
                c.drawPath(path, p)
            }
            "petal" -> c.drawOval(RectF(-sf / 2, -sf / 4, sf / 2, sf / 4), p)
        }
    }

    // Radial gradient from the colour to transparent white
    private fun soft(c: Canvas, s: Double, col: String, al: Double, base: Paint) {
        val k = rgba(col)
        // RadialGradient rejects a radius of zero or less.
        if (s / 2 <= 0.0) {
            return
        }
        val p = Paint(base)
        p.shader = RadialGradient(
            0f, 0f, (s / 2).toFloat(),
            intArrayOf(argb(k, al), argb(doubleArrayOf(1.0, 1.0, 1.0, 0.0))),
            null, Shader.TileMode.CLAMP
        )
        // Keeps any shadow in base from being drawn under the glow.
        p.clearShadowLayer()
        c.drawCircle(0f, 0f, (s / 2).toFloat(), p)
    }

    fun parts(o: P): Op {
        return Op { m ->
            val n = (o.n * m.k).roundToInt()
            if (n <= 0) {
                return@Op emptyList()
            }
            listOf(bOv(ve(m) { c -> partsLambda(n, o, m, c) }, o.mode, 1.0))
        }
    }
}
