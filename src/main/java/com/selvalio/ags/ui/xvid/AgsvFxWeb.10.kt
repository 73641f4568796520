package com.selvalio.ags.ui.xvid

import android.graphics.Paint
import android.graphics.RectF

object AgsvFxWeb {

    data class M(val w: Double, val h: Double, val R: Double, val t: Double, val k: Double)
    fun interface Op { fun ra(m: M): List<AgsvFxMay.Buoc> }

    // drops — giọt nước rơi, mỗi giọt phản chiếu ảnh nguồn
    fun drops(n: Double): Op = Op { m ->
        val ls = ArrayList<AgsvFxMay.Buoc>()
        ls.add(AgsvFxMay.Buoc("//SRC"))
        // mờ toàn cảnh nhẹ
        for (st in AgsvFxMay.blur(m.R * 1.2 / 100.0)) ls.add(st)
        val nDrop = (n * m.k).toInt()
        data class D(val x: Double, val y: Double, val r: Double)
        val drops = ArrayList<D>()
        // A negative n × k gives zero drops; toInt truncates, so 12.7 becomes 12.
        for (i in 0 until maxOf(0, nDrop)) {
            // Worked case: h = 0.5 and R = 1000 give r = 1000 × (0.015 + 0.25 × 0.045) = 26.25.
            val r = m.R * (0.015 + Math.pow(h(i.toDouble(), 1.0), 2.0) * 0.045)
            val x = h(i.toDouble(), 2.0) * m.w
            // The time term is zero unless h(i, 4) < 0.3, so only those drops move with t.
            val yAbs = fr(h(i.toDouble(), 3.0) + m.t * 0.03 * (if (h(i.toDouble(), 4.0) < 0.3) 1.0 + h(i.toDouble(), 5.0) * 2 else 0.0)) * (m.h + 4 * r) - 2 * r
            // The shader gets y measured from the bottom; the canvas overlay keeps yAbs from the
            // top.
            val yGlsl = m.h - yAbs
            drops.add(D(x, yAbs, r))
            ls.add(AgsvFxMay.Buoc(
                "uniform sampler2D uSrc; uniform vec3 uG;\n" +
                "void main() { vec2 d = D(); vec4 o = texture2D(uTex, v); float r = uG.z; vec2 c = uG.xy; float dd = distance(d, c);\n" +
                " float a = clamp((r - dd)/0.8, 0.0, 1.0); if (a > 0.0) { vec2 q = d*4.0; vec4 l = vec4(0.0); if (abs(q.x - c.x) <= 4.0*r && abs(q.y - c.y) <= 4.0*r) { vec2 sp = vec2(q.x, 2.0*c.y - q.y); l = texture2D(uSrc, clamp(sp, vec2(0.5), uSize - vec2(0.5))/uSize); } o = l*a + o*(1.0 - a); }\n gl_FragColor = o; }",
                shader = { s -> s.setFloatsUniform("uG", floatArrayOf(x.toFloat(), yGlsl.toFloat(), r.toFloat())) }
            ))
        }
        // With no drops, no overlay step is added.
        if (drops.isNotEmpty()) {
            val ov = ve(m) { c ->
                for (dr in drops) {
                    val (x, y, r) = dr; val y2 = y + r * 0.05
                    val ov = RectF((x - r).toFloat(), (y2 - r).toFloat(), (x + r).toFloat(), (y2 + r).toFloat())
                    run { val p = Paint(Paint.ANTI_ALIAS_FLAG); p.style = Paint.Style.STROKE
                        p.color = argb(doubleArrayOf(0.0, 0.0, 0.0), 0.25); p.strokeWidth = (r * 0.12).toFloat()
                        // The arc runs from 0.2 rad and sweeps π − 0.4 rad, so it covers the lower
                        // half, 0.2 rad short of each side.
                        c.drawArc(ov, Math.toDegrees(0.2).toFloat(), Math.toDegrees(2.741592653589793).toFloat(), false, p) }
                    run { val p = Paint(Paint.ANTI_ALIAS_FLAG); p.color = argb(doubleArrayOf(1.0, 1.0, 1.0), 0.75)
                        // The highlight has radius 0.16r and sits up and left of the centre, at (x
                        // − 0.35r, y − 0.45r).
                        c.drawOval(RectF((x - r * 0.35 - r * 0.16).toFloat(), (y - r * 0.45 - r * 0.16).toFloat(), (x - r * 0.35 + r * 0.16).toFloat(), (y - r * 0.45 + r * 0.16).toFloat()), p) }
                }
            }
            ls.add(bOv(ov, null, 1.0))
        }
        ls
    }

    val tab: Map<String, List<Op>> by lazy {
        mapOf("drops" to listOf<Op>(
        ))
    }

    /** Các bước của hiệu ứng [id], hoặc null nếu [id] không có trong bảng.
     * w/hh = kích thước khung hình. */
    fun buoc(id: String, k: Double, t: Double, w: Int, hh: Int): List<AgsvFxMay.Buoc>? {
        // An unknown id gives null, not an empty list.
        val eff = tab[id] ?: return null
        // R is the shorter side; 1920×1080 gives R = 1080.
        val m = M(w.toDouble(), hh.toDouble(), minOf(w, hh).toDouble(), t, k)
        val out = ArrayList<AgsvFxMay.Buoc>()
        out.add(AgsvFxMay.Buoc("//SRC0"))
        for (e in eff) out.addAll(e.ra(m))
        return out
    }

    data class Cam(val z: Double, val x: Double, val y: Double, val r: Double)

    data class Cell(val a: Double = 1.0, val f: String = "", val lat: Boolean = false)

    data class Echo(val z: Double, val x: Double, val y: Double, val r: Double, val a: Double?)

    // Biến đổi màu: rgb' = m * rgb + b (m là ma trận 3x3 theo hàng)
    private class Mat(
        val m: DoubleArray = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0),
        val b: DoubleArray = DoubleArray(3)
    ) {
        // Ghép: áp dụng ma trận này trước, rồi đến n
        fun sau(n: Mat): Mat {
            val o = DoubleArray(9)
            val ob = DoubleArray(3)
            for (r in 0 until 3) {
                for (c in 0 until 3) o[r * 3 + c] = (0..2).sumOf { n.m[r * 3 + it] * m[it * 3 + c] }
                // The offset of this transform also goes through n's matrix: n(m·x + b) + n.b.
                ob[r] = (0..2).sumOf { n.m[r * 3 + it] * b[it] } + n.b[r]
            }
            return Mat(o, ob)
        }

        fun buoc(): AgsvFxMay.Buoc = AgsvFxMay.Buoc(
            "uniform mat3 uM; uniform vec3 uB;\nvoid main() { vec4 s = texture2D(uTex, v); gl_FragColor = vec4(uM*s.rgb + uB, s.a); }",
            shader = { g ->
                // mat3 của GLSL xếp theo cột
                g.setFloatsUniform("uM", FloatArray(9) { m[it % 3 * 3 + it / 3].toFloat() })
                g.setFloatsUniform("uB", FloatArray(3) { b[it].toFloat() })
            }
        )
    }

    class P(
        var n: Double = 60.0,
        var sh: String = "dot",
        var sz: DoubleArray = doubleArrayOf(0.8, 2.0),
        var vy: Double = 0.12,
        var vx: Double = 0.0,
        var sw: Double = 0.0,
        var sf: Double = 0.4,
        var quay: Double = 0.0,
        var nhay: Double = 0.0,
        var gl: Double = 0.0,
        var a: Double = 1.0,
        var mode: String? = null,
        var col: List<String> = listOf("#fff"),
        var seed: Double = 0.0,
        var lat: Double = 0.0,
        var mo: Double = 0.0
    )
}
