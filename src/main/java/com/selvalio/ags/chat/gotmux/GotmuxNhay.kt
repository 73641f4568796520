package com.selvalio.ags.chat.gotmux

import kotlin.math.roundToInt

/** Tính tọa độ nhảy lịch sử & dịch trang scroll — thuần (không Android). */
object GotmuxNhay {

    /** Số dòng chừa phía trên dòng đích khi tính mục tiêu tải. */
    const val PAD_ABOVE_ANCHOR = 20
    /** Trần mặc định của mục tiêu tải trong [ke]. */
    const val MAX_HIST_CAP = 2000

    /** Dòng tuyệt đối ở đỉnh khung nhìn theo offset [top] và chiều cao ô [cellH]. */
    fun dinhAbs(top: Double, cellH: Double, histFrom: Int, histCount: Int, absLive: Int): Int {
        // This also catches NaN and zero height, which would break the division.
        if (!(cellH > 0.0)) return absLive
        val r = (maxOf(0.0, top) / cellH).roundToInt()
        // Rows past the loaded history map onto live rows. With histCount 50 and r 53, the result
        // is absLive + 3.
        return if (r < histCount) histFrom + r else absLive + (r - histCount)
    }

    /** Cùng kết quả với [dinhAbs]. */
    fun dinh(top: Double, cellH: Double, histFrom: Int, histCount: Int, absLive: Int): Int =
        dinhAbs(top, cellH, histFrom, histCount, absLive)

    sealed class Ke {
        data class Cuon(val row: Int) : Ke()
        data class Tai(val goal: Int) : Ke()
        object Xa : Ke() // vượt trần
    }

    /** Kế hoạch nhảy tới dòng tuyệt đối [abs]: 1) dòng đã có → cuộn thẳng;
     *  2) chưa nạp, trong trần [cap] → tải; 3) vượt trần → [Ke.Xa]. */
    fun ke(abs: Int, histFrom: Int, histCount: Int, absLive: Int, floor: Int, cap: Int = MAX_HIST_CAP): Ke {
        // Live rows follow all loaded history in the scroll content, hence the histCount offset.
        if (abs >= absLive) return Ke.Cuon(histCount + (abs - absLive))
        if (histCount > 0 && abs >= histFrom) return Ke.Cuon(abs - histFrom)
        val bien = if (histCount > 0) histFrom else absLive
        // Loads to PAD_ABOVE_ANCHOR rows above the target, never below floor. With bien 1000, abs
        // 900, floor 0 and histCount 100, goal is 1000 - 880 + 100 = 220.
        val goal = (bien - maxOf(floor, abs - PAD_ABOVE_ANCHOR)) + histCount
        return if (goal > cap) Ke.Xa else Ke.Tai(goal)
    }

    data class TrangXuong(val top: Double, val day: Boolean)

    /** Page Down (âm = PgUp), kẹp trong [0, maxTop]; [TrangXuong.day] = đã cách đáy không quá 12. */
    fun trangXuong(top: Double, page: Double, maxTop: Double): TrangXuong {
        val t = minOf(maxTop, maxOf(0.0, top) + page)
        /**
         * Being within 12 of maxTop counts as at the bottom.
         */
        return TrangXuong(t, t >= maxTop - GotmuxPin.BOTTOM_EPS)
    }
}
