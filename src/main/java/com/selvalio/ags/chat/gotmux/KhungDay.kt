package com.selvalio.ags.chat.gotmux

/**
 * Chiều cao khung dùng để tính số hàng lưới. Khi lưới giữ khung ([giu]), cùng một khoá (bề rộng |
 * chiều cao màn | phím ẩn) dùng chiều cao lớn nhất đã thấy, để lớp phủ tạm không làm lưới co lại.
 */
class KhungDay {
    private val caoTheoKhoa = HashMap<String, Int>()

    fun cao(key: String, h: Int, giu: Boolean): Int {
        if (!giu || h <= 0) return h
        val c = maxOf(h, caoTheoKhoa[key] ?: 0)
        caoTheoKhoa[key] = c
        return c
    }
}
