package com.selvalio.ags.ui.xvid

import kotlin.math.max
import kotlin.math.min

/**
 * Chuyển màu CSS → ARGB Int.
 */
object AgsvMau {

    /** Double 0..1 → byte 0..255 (làm tròn nửa lên). */
    private fun channel(v: Double): Int = (min(1.0, max(0.0, v)) * 255.0 + 0.5).toInt()

    /** Ghép 4 kênh Double 0..1 → ARGB dạng Int. */
    fun argb(a: Double, r: Double, g: Double, b: Double): Int =
        (channel(a) shl 24) or (channel(r) shl 16) or (channel(g) shl 8) or channel(b)

    /**
     * Parse màu CSS (#rgb/#rgba/#rrggbb/#rrggbbaa, rgb()/rgba(), hsl()/hsla(), transparent) →
     * ARGB Int; alpha gốc nhân thêm [alpha]. Không hợp lệ → trắng với alpha [alpha].
     */
    fun color(s: String, alpha: Double = 1.0): Int {
        val t = s.trim()
        if (t.startsWith("#")) {
            var hx = t.drop(1)
            if (hx.length == 3 || hx.length == 4) hx = hx.map { "$it$it" }.joinToString("")
            val v = hx.toLongOrNull(16)
            // Any length other than 6 or 8 after expansion, or a non-hex digit, yields white at
            // the given alpha.
            if ((hx.length != 6 && hx.length != 8) || v == null) return argb(alpha, 1.0, 1.0, 1.0)
            return if (hx.length == 6) {
                argb(alpha, ((v shr 16) and 0xff) / 255.0, ((v shr 8) and 0xff) / 255.0, (v and 0xff) / 255.0)
            } else {  // rrggbbaa — byte cuối = alpha
                // The alpha byte is scaled by the alpha argument: "#ff000080" with alpha 0.5 gives
                // 128/255 × 0.5 ≈ 0.25, stored as channel 64.
                argb((v and 0xff) / 255.0 * alpha,
                    ((v shr 24) and 0xff) / 255.0, ((v shr 16) and 0xff) / 255.0, ((v shr 8) and 0xff) / 255.0)
            }
        }
        if (t.startsWith("rgb")) {   // rgb()/rgba() — các số cách nhau bằng dấu phẩy
            val n = parseNumbers(t, " ")
            if (n.size >= 3) {
                val a = (if (n.size > 3) n[3] else 1.0) * alpha
                // Channels are read as 0..255 and alpha as 0..1; fewer than three numbers falls
                // through to white.
                return argb(a, n[0] / 255.0, n[1] / 255.0, n[2] / 255.0)
            }
        }
        if (t.startsWith("hsl")) {  // hsl()/hsla() — bỏ `%`
            // Dropping "%" lets "50%" parse as 50 before the division by 100.
            val n = parseNumbers(t, " %")
            if (n.size >= 3) return hsl(n[0], n[1] / 100.0, n[2] / 100.0, alpha)
        }
        // Returns fully transparent black whatever the alpha argument is.
        if (t == "transparent") return 0
        return argb(alpha, 1.0, 1.0, 1.0)
    }

    private fun parseNumbers(t: String, drop: String): List<Double> =
        t.substringAfter('(').removeSuffix(")")
            .split(",")
            .mapNotNull { it.trim().trim(*drop.toCharArray()).toDoubleOrNull() }

    /** HSL → ARGB, công thức CSS chuẩn (h độ 0-360, s/l 0..1), alpha 0..1. */
    fun hsl(hDeg: Double, s: Double, l: Double, alpha: Double = 1.0): Int {
        // The double modulo keeps negative hues in range: -90 becomes 270, which is 0.75.
        val h = ((hDeg % 360) + 360) % 360 / 360.0  // chuẩn hoá hue 0..1
        val q = if (l < 0.5) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        fun ch(t0: Double): Double {
            var t = t0
            if (t < 0) t += 1
            if (t > 1) t -= 1
            return when {
                t < 1.0 / 6 -> p + (q - p) * 6 * t
                t < 1.0 / 2 -> q
                t < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - t) * 6
                else -> p
            }
        }
        // Red, green and blue sample the hue at offsets +1/3, 0 and -1/3; ch wraps t back into
        // 0..1.
        return argb(alpha, ch(h + 1.0 / 3), ch(h), ch(h - 1.0 / 3))
    }

    /** Nhân alpha của [c] với hệ số [a] (0..1) — giữ RGB. */
    fun nhanA(c: Int, a: Double): Int {
        // ushr keeps the alpha byte unsigned; shr would give a negative value for alpha 128 and
        // above.
        val ga = ((c ushr 24) * min(1.0, max(0.0, a)) + 0.5).toInt()
        return (ga shl 24) or (c and 0x00FFFFFF)
    }
}
