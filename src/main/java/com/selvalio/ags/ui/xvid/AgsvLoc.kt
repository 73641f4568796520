/*
 * Maps six filter labels to Def settings in an insertion-ordered map and turns hex colour strings
 * into three 0..1 float channels. The nhuom and nang fields hold "#rrggbb" strings that rgb
 * parses, and lin passes each channel from rgb through AgsvTuyenTinh.giai.
 */
package com.selvalio.ags.ui.xvid

/**
 * Bộ lọc màu: 6 kiểu theo nhãn (co, den_trang, phai, am, lanh, dien_anh).
 */
object AgsvLoc {

    /**
     * Every default is zero, null or false, so a label that omits a field falls back to it; for
     * example, "phai" sets no vienDen and gets 0.0.
     */
    data class Def(
        val bot: Double = 0.0,
        val nhuom: String? = null,
        val nang: String? = null,
        val vien: Double = 0.0,
        val hat: Double = 0.0,
        val bui: Boolean = false,
        val vienDen: Double = 0.0,
    )

    /** Nhãn → cấu hình. */
    val bang: LinkedHashMap<String, Def> = linkedMapOf(
        "co"        to Def(bot = 0.55, nhuom = "#f2d6a8", nang = "#2e1d0c", vien = 0.60, hat = 0.16, bui = true),
        "den_trang" to Def(bot = 1.00, nhuom = "#ffffff", nang = "#161616", vien = 0.55, hat = 0.20, bui = true),
        "phai"      to Def(bot = 0.35, nhuom = "#f7ecdc", nang = "#3d3833", vien = 0.20, hat = 0.08),
        "am"        to Def(bot = 0.00, nhuom = "#ffe0bd", nang = "#1c0e00", vien = 0.30, hat = 0.00),
        "lanh"      to Def(bot = 0.15, nhuom = "#d4e8ff", nang = "#001420", vien = 0.30, hat = 0.00),
        "dien_anh"  to Def(bot = 0.20, nhuom = "#e6f1ee", nang = "#0b1a1c", vien = 0.45, hat = 0.05, vienDen = 0.12),
    )

    /** "#rgb"/"#rrggbb" → FloatArray[3] 0..1; hex lỗi → trắng. */
    fun rgb(hex: String): FloatArray {
        val h = hex.removePrefix("#")
        /**
         * The three-digit form doubles each digit, so "abc" becomes "aabbcc"; other lengths pass
         * through unchanged.
         */
        val full = if (h.length == 3) h.map { "$it$it" }.joinToString("") else h
        /**
         * Input that is not valid hex falls back to white.
         */
        val v = full.toLongOrNull(16) ?: 0xFFFFFFL
        /**
         * Each byte is masked and divided by 255, so "#f2d6a8" gives about 0.949, 0.839 and 0.659.
         */
        return floatArrayOf(((v shr 16) and 0xFF) / 255f, ((v shr 8) and 0xFF) / 255f, (v and 0xFF) / 255f)
    }

    /** Áp AgsvTuyenTinh.giai cho từng kênh màu. */
    fun lin(c: FloatArray): FloatArray = FloatArray(3) { AgsvTuyenTinh.giai(c[it].toDouble()).toFloat() }
}
