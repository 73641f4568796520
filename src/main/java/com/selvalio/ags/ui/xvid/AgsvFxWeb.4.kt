package com.selvalio.ags.ui.xvid

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

// Colour parsing, hue and noise helpers, shader builders and colour matrix builders.
object AgsvFxWeb {

    // ── toán học dùng chung ───────────────────────────────────────────────
    fun cl(v: Double) = if (v < 0.0) 0.0 else if (v > 1.0) 1.0 else v
    fun L(a: Double, b: Double, p: Double) = a + (b - a) * p
    fun fr(v: Double) = v - floor(v)
    /**
     * Hashes into [0,1). The same (a, b) always gives the same value.
     */
    fun h(a: Double, b: Double = 0.0) = fr(sin(a * 127.1 + b * 311.7) * 43758.5453)
    /** noise mượt [-1,1]. */
    fun nz(t: Double, s: Double = 0.0): Double {
        val i = floor(t); val f = t - i
        val a = h(i, s); val b = h(i + 1.0, s)
        // Smoothstep weight, so the curve is flat at each integer. At integer t the result is
        // 2·h(t, s) − 1.
        val u = f * f * (3.0 - 2.0 * f)
        return 2.0 * L(a, b, u) - 1.0
    }
    /** xung suy giảm mũ theo pha của chu kỳ p: exp(-d * pha). */
    fun pk(t: Double, p: Double, d: Double = 8.0) =
        exp(-d * (((t % p) + p) % p))
    /**
     * 0 at multiples of p and 1 at the half period. Negative t is fine because fr wraps it.
     */
    fun tri(t: Double, p: Double): Double { val f = fr(t / p); return 1.0 - abs(f * 2.0 - 1.0) }
    /**
     * Constant within each 1/rate window, and true in roughly a duty fraction of windows.
     */
    fun on(t: Double, rate: Double, duty: Double, s: Double = 0.0) =
        h(floor(t * rate), s) < duty

    // ── màu CSS → RGBA [0,1] ───────────────────────────────────────────────
    fun rgba(s0: String): DoubleArray {
        val s = s0.trim()
        if (s.startsWith("#")) {
            var hx = s.drop(1)
            // Short form expands each digit, so "#abc" becomes "aabbcc".
            if (hx.length == 3) hx = hx.map { "$it$it" }.joinToString("")
            // Invalid hex falls back to white.
            val v = hx.toLongOrNull(16) ?: 0xFFFFFF
            val r = ((v shr 16) and 0xFF) / 255.0
            val g = ((v shr 8) and 0xFF) / 255.0
            val b = (v and 0xFF) / 255.0
            return doubleArrayOf(r, g, b, 1.0)
        }
        val open = s.indexOf('('); val close = s.indexOf(')')
        if (open >= 0 && close > open) {
            val nums = s.substring(open + 1, close).split(",")
                .map { it.trim().trim(' ', '%').toDoubleOrNull() ?: 0.0 }
            if (s.startsWith("rgb") && nums.size >= 3)
                // RGB channels are divided by 255, but alpha is taken as-is in [0,1].
                return doubleArrayOf(nums[0] / 255, nums[1] / 255, nums[2] / 255, if (nums.size > 3) nums[3] else 1.0)
            if (s.startsWith("hsl") && nums.size >= 3) {
                // The result is always opaque; any fourth value is ignored.
                val c = hsl(nums[0] / 360, nums[1] / 100, nums[2] / 100)
                return doubleArrayOf(c[0], c[1], c[2], 1.0)
            }
        }
        // Any other format yields opaque white.
        return doubleArrayOf(1.0, 1.0, 1.0, 1.0)
    }

    fun hsl(h0: Double, s: Double, l: Double): DoubleArray {
        // Hue wraps into [0,1), so 1.25 becomes 0.25 and -0.25 becomes 0.75.
        val h = fr(h0)
        val c = (1 - abs(2 * l - 1)) * s
        val x = c * (1 - abs((6 * h) % 2 - 1))
        val m = l - c / 2
        val p = when {
            h < 1 / 6.0 -> doubleArrayOf(c, x, 0.0)
            h < 2 / 6.0 -> doubleArrayOf(x, c, 0.0)
            h < 3 / 6.0 -> doubleArrayOf(0.0, c, x)
            h < 4 / 6.0 -> doubleArrayOf(0.0, x, c)
            h < 5 / 6.0 -> doubleArrayOf(x, 0.0, c)
            else -> doubleArrayOf(c, 0.0, x)
        }
        return doubleArrayOf(p[0] + m, p[1] + m, p[2] + m)
    }

    fun hue(i: Double, s: Double = 90.0, l: Double = 60.0): String {
        // This is i·360 mod 360, e.g. i = 1.25 gives 90 and i = -0.25 gives 270.
        val deg = 360.0; val h = i * deg - floor(i * deg / deg) * deg
        return "hsl($h,$s%,$l%)"
    }
    fun rgbStr(s: String): DoubleArray {
        // Non-numeric parts are dropped, so later values shift into earlier channels. Fewer than
        // three numbers gives white.
        val p = s.split(",").mapNotNull { it.trim().toDoubleOrNull() }
        return if (p.size >= 3) doubleArrayOf(p[0] / 255, p[1] / 255, p[2] / 255) else doubleArrayOf(1.0, 1.0, 1.0)
    }
    private fun lin(c: DoubleArray): FloatArray =
        FloatArray(3) { AgsvTuyenTinh.giai(c[it]).toFloat() }
    private fun raw(c: DoubleArray): FloatArray = FloatArray(3) { c[it].toFloat() }
    /**
     * Clamped first so out-of-range values give 0 or 255. For example, 0.5 maps to 128.
     */
    private fun channelToByte(v: Double): Int = (cl(v) * 255).roundToInt()
    /** RGBA [0,1] → ARGB 32-bit đóng gói trong `Int`. */
    fun argb(c: DoubleArray, a: Double = 1.0): Int {
        val alpha = if (c.size > 3) c[3] else 1.0
        // Both alphas multiply, e.g. 0.5 × 0.5 = 0.25, which gives 64.
        val alphaByte = channelToByte(alpha * a)
        val red = channelToByte(c[0])
        val green = channelToByte(c[1])
        val blue = channelToByte(c[2])

        // Alpha is in the top byte, so alpha ≥ 128 gives a negative Int.
        return (alphaByte shl 24) or (red shl 16) or (green shl 8) or blue
    }
    fun argb(s: String, a: Double = 1.0): Int = argb(rgba(s), a)

    /**
     * Unknown names give 0, which the shader handles as plain "top over base" compositing.
     */
    private fun mode(m: String): Float = MODE[m] ?: 0f

    // ────────────────────────────────────────────────────────────────────
    // Adapter: tạo bước FX → GLSL.
    // ────────────────────────────────────────────────────────────────────
    private fun bOv(bm: Bitmap, mode: String, a: Double) = AgsvFxMay.Buoc(
        "uniform sampler2D uOv; uniform float uMode, uA;\n\nfloat sl1(float cb, float cs) { float d = cb <= 0.25 ? ((16.0*cb-12.0)*cb+4.0)*cb : sqrt(cb); return cs <= 0.5 ? cb-(1.0-2.0*cs)*cb*(1.0-cb) : cb+(2.0*cs-1.0)*(d-cb); }\nfloat ov1(float cb, float cs) { return cb <= 0.5 ? 2.0*cs*cb : 1.0-2.0*(1.0-cs)*(1.0-cb); }\nvec4 blend(vec4 base, vec4 top, float mode, float a) {\n  vec4 r;\n  if (mode < 0.5) r = top + base*(1.0-top.a);\n  else if (mode > 4.5) r = vec4(base.rgb + top.rgb, min(1.0, base.a + top.a));\n  else { vec3 cs = top.a > 0.0 ? top.rgb/top.a : vec3(0.0); vec3 cb = base.rgb; vec3 bm;\n    if (mode < 1.5) bm = cs + cb - cs*cb; else if (mode < 2.5) bm = cs*cb; else if (mode < 3.5) bm = vec3(ov1(cb.r,cs.r), ov1(cb.g,cs.g), ov1(cb.b,cs.b)); else bm = vec3(sl1(cb.r,cs.r), sl1(cb.g,cs.g), sl1(cb.b,cs.b));\n    r = vec4((1.0-top.a)*cb + top.a*bm, base.a + top.a*(1.0-base.a)); }\n  return mix(base, r, clamp(a, 0.0, 1.0));\n}\nfloat lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }\nvec4 linp(vec4 p) { vec3 c = p.a > 0.0 ? p.rgb/p.a : vec3(0.0); return vec4(vec3(lin1(c.r), lin1(c.g), lin1(c.b))*p.a, p.a); }\n\nvoid main() { vec4 b = texture2D(uTex, v); vec4 o = linp(texture2D(uOv, vec2(v.x, 1.0 - v.y))); gl_FragColor = blend(b, o, uMode, uA); }",
        bm,
    ) { p ->
        p.setFloatUniform("uMode", mode(mode)); p.setFloatUniform("uA", a.toFloat())
    }

    private fun bCol(c: DoubleArray, mode: String, a: Double) = AgsvFxMay.Buoc(
        "uniform vec4 uCol; uniform float uMode, uA;\n\nfloat sl1(float cb, float cs) { float d = cb <= 0.25 ? ((16.0*cb-12.0)*cb+4.0)*cb : sqrt(cb); return cs <= 0.5 ? cb-(1.0-2.0*cs)*cb*(1.0-cb) : cb+(2.0*cs-1.0)*(d-cb); }\nfloat ov1(float cb, float cs) { return cb <= 0.5 ? 2.0*cs*cb : 1.0-2.0*(1.0-cs)*(1.0-cb); }\nvec4 blend(vec4 base, vec4 top, float mode, float a) {\n  vec4 r;\n  if (mode < 0.5) r = top + base*(1.0-top.a);\n  else if (mode > 4.5) r = vec4(base.rgb + top.rgb, min(1.0, base.a + top.a));\n  else { vec3 cs = top.a > 0.0 ? top.rgb/top.a : vec3(0.0); vec3 cb = base.rgb; vec3 bm;\n    if (mode < 1.5) bm = cs + cb - cs*cb; else if (mode < 2.5) bm = cs*cb; else if (mode < 3.5) bm = vec3(ov1(cb.r,cs.r), ov1(cb.g,cs.g), ov1(cb.b,cs.b)); else bm = vec3(sl1(cb.r,cs.r), sl1(cb.g,cs.g), sl1(cb.b,cs.b));\n    r = vec4((1.0-top.a)*cb + top.a*bm, base.a + top.a*(1.0-base.a)); }\n  return mix(base, r, clamp(a, 0.0, 1.0));\n}\nfloat lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }\nvec4 linp(vec4 p) { vec3 c = p.a > 0.0 ? p.rgb/p.a : vec3(0.0); return vec4(vec3(lin1(c.r), lin1(c.g), lin1(c.b))*p.a, p.a); }\n\nvoid main() { gl_FragColor = blend(texture2D(uTex, v), uCol, uMode, uA); }",
    ) { p ->
        val l = lin(c); val al = (if (c.size > 3) c[3] else 1.0).toFloat()
        // The colour is premultiplied here because the shader's blend divides top.rgb by top.a.
        p.setFloatsUniform("uCol", floatArrayOf(l[0] * al, l[1] * al, l[2] * al, al))
        p.setFloatUniform("uMode", mode(mode)); p.setFloatUniform("uA", a.toFloat())
    }

    private fun bRad(
        cx: Double, cy: Double, r0: Double, r1: Double,
        c0: DoubleArray, a0: Double, c1: DoubleArray, a1: Double, mode: String, a: Double,
    ) = AgsvFxMay.Buoc(
        "uniform vec2 uC; uniform float uR0, uR1, uMode, uA; uniform vec4 uC0, uC1;\n\nfloat sl1(float cb, float cs) { float d = cb <= 0.25 ? ((16.0*cb-12.0)*cb+4.0)*cb : sqrt(cb); return cs <= 0.5 ? cb-(1.0-2.0*cs)*cb*(1.0-cb) : cb+(2.0*cs-1.0)*(d-cb); }\nfloat ov1(float cb, float cs) { return cb <= 0.5 ? 2.0*cs*cb : 1.0-2.0*(1.0-cs)*(1.0-cb); }\nvec4 blend(vec4 base, vec4 top, float mode, float a) {\n  vec4 r;\n  if (mode < 0.5) r = top + base*(1.0-top.a);\n  else if (mode > 4.5) r = vec4(base.rgb + top.rgb, min(1.0, base.a + top.a));\n  else { vec3 cs = top.a > 0.0 ? top.rgb/top.a : vec3(0.0); vec3 cb = base.rgb; vec3 bm;\n    if (mode < 1.5) bm = cs + cb - cs*cb; else if (mode < 2.5) bm = cs*cb; else if (mode < 3.5) bm = vec3(ov1(cb.r,cs.r), ov1(cb.g,cs.g), ov1(cb.b,cs.b)); else bm = vec3(sl1(cb.r,cs.r), sl1(cb.g,cs.g), sl1(cb.b,cs.b));\n    r = vec4((1.0-top.a)*cb + top.a*bm, base.a + top.a*(1.0-base.a)); }\n  return mix(base, r, clamp(a, 0.0, 1.0));\n}\nfloat lin1(float c) { return c <= 0.04045 ? c/12.92 : pow((c+0.055)/1.055, 2.4); }\nvec4 linp(vec4 p) { vec3 c = p.a > 0.0 ? p.rgb/p.a : vec3(0.0); return vec4(vec3(lin1(c.r), lin1(c.g), lin1(c.b))*p.a, p.a); }\n\nvoid main() { float tt = clamp((distance(D(), uC) - uR0)/max(0.0001, uR1 - uR0), 0.0, 1.0); vec4 c = mix(vec4(uC0.rgb*uC0.a, uC0.a), vec4(uC1.rgb*uC1.a, uC1.a), tt); gl_FragColor = blend(texture2D(uTex, v), c, uMode, uA); }",
    ) { p ->
        p.setFloatsUniform("uC", floatArrayOf(cx.toFloat(), cy.toFloat()))
        // If uR1 equals uR0, the shader's max(0.0001, …) turns the gradient into a hard edge
        // instead of dividing by zero.
        p.setFloatUniform("uR0", r0.toFloat()); p.setFloatUniform("uR1", r1.toFloat())
        val l0 = lin(c0); val l1 = lin(c1)
        // This value is not premultiplied, because the shader multiplies rgb by alpha itself.
        // Alpha is clamped to [0,1].
        p.setFloatsUniform("uC0", floatArrayOf(l0[0], l0[1], l0[2], cl(a0).toFloat()))
        p.setFloatsUniform("uC1", floatArrayOf(l1[0], l1[1], l1[2], cl(a1).toFloat()))
        p.setFloatUniform("uMode", mode(mode)); p.setFloatUniform("uA", a.toFloat())
    }

    /**
     * Row-major 3×3 matrices that matHue blends between.
     */
    private val H90 = doubleArrayOf(0.0,0.0,1.0, 0.3529,0.8558,-0.2125, -0.575,1.4308,0.1442)
    private val H180 = doubleArrayOf(-0.575,1.4308,0.1442, 0.425,0.4308,0.1442, 0.425,1.4308,-0.8558)

    /**
     * Rows are concatenated into row-major order. The bias defaults to zero.
     */
    private fun matHang(r: List<Double>, g: List<Double>, b: List<Double>, bias: List<Double> = listOf(0.0,0.0,0.0)) =
        Mat((r + g + b).toDoubleArray(), bias.toDoubleArray())

    private fun matSat(s: Double): Mat {
        val l = doubleArrayOf(0.2125, 0.7154, 0.0721)
        // Row-major 3×3. At s = 1 this is the identity. At s = 0 every row equals the luma
        // weights, so the output is grey. Each row sums to 1 for any s, so greys pass through
        // unchanged.
        val m = DoubleArray(9) { idx -> val i = idx / 3; val j = idx % 3; (1 - s) * l[j] + if (i == j) s else 0.0 }
        return Mat(m)
    }

    private fun matHue(a: Double) = Mat(DoubleArray(9) { idx ->
        val id = if (idx % 4 == 0) 1.0 else 0.0
        // The diagonal entries are indices 0, 4 and 8, so idx % 4 == 0 picks them out. The matrix
        // equals identity at a = 0, H90 at a = π/2 and H180 at a = π, with a in radians.
        val i1 = H180[idx] + id; val i2 = (id - H180[idx])
        i1 / 2.0 + cos(a) * (i2 / 2.0) + (H90[idx] - i1 / 2.0) * sin(a)
    })

}
