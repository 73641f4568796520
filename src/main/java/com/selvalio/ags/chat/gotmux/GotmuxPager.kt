package com.selvalio.ags.chat.gotmux

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Tính bước multi-page cuộn lịch sử — thuần, test được.
 *  want = số toạ độ cần cuộn; top = toạ độ hiện tại; minTop = toạ độ nhỏ nhất cho phép. */
object GotmuxPager {
    const val MAX_PENDING_PAGES = 30

    /** Chiều cao 1 trang = boundsH − insetB, tối thiểu 1. */
    fun pagePts(boundsH: Double, insetB: Double): Double = max(1.0, boundsH - insetB)

    /** 1 bước: take = số dòng cần thêm, cap theo preLines/headroom; scroll cap ở want; remain = want − scroll.
     *  noMore hoặc hết headroom ⇒ bỏ phần dư; dư < 0.5 ⇒ 0. */
    fun step(want: Double, top: Double, minTop: Double, cellH: Double, preLines: Int,
             headroom: Int, noMore: Boolean): Step {
        // A non-positive or NaN want or cellH gives an empty step.
        if (!(want > 0 && cellH > 0)) return Step(0, 0.0, 0.0)
        val above = max(0.0, top - minTop)   // toạ độ ĐÃ có sẵn phía trên
        val deficit = max(0.0, want - above) // toạ độ còn thiếu
        val needLines = ceil(deficit / cellH).toInt()   // số dòng phủ phần thiếu
        // take never exceeds preLines or headroom, and a negative cap becomes 0. For example,
        // want=100, top=30, minTop=0, cellH=20 gives deficit 70, needLines 4, avail 110 and scroll
        // 100.
        val take = minOf(needLines, max(0, minOf(preLines, headroom)))
        val avail = take * cellH + above
        val scroll = min(want, avail)
        var remain = want - scroll
        // headroom <= take means this step used up all remaining headroom.
        if (remain > 0 && (noMore || headroom <= take)) remain = 0.0   // không còn gì để thêm ⇒ bỏ dư
        if (remain < 0.5) remain = 0.0
        return Step(take, scroll, remain)
    }

    data class Step(val take: Int, val scroll: Double, val remain: Double)
}
