package com.selvalio.ags.chat.gotmux

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Dò chồng lấn history↔viewport (pure).
 *  Ngưỡng động: max(3, min(10, ceil(0.30 × sốdòngHist))). Trim: tab + ký tự loại Zs. */
object GotmuxOverlap {

    /**
     * For example, 5 lines give ceil(1.5)=2, raised to 3; 15 give 5; 40 give 12, capped at 10.
     */
    fun threshold(histTailNonEmpty: Int): Int =
        max(3, min(10, ceil(histTailNonEmpty * 0.30).toInt()))

    // Whitespace hẹp: chỉ U+0009 + ký tự loại SPACE_SEPARATOR (space/NBSP/CJK…).
    // KHÔNG dùng Char.isWhitespace() — nó bắt thêm VT U+000B/FF/FS–US/NEL.
    private fun Char.isSwiftWs(): Boolean = this == '\t' || Character.getType(this).toByte() == Character.SPACE_SEPARATOR
    private fun String.trimWs(): String { var s = 0; var e = length; while (s < e && this[s].isSwiftWs()) s++; while (e > s && this[e - 1].isSwiftWs()) e--; return substring(s, e) }

    /** Biên chồng: số dòng không rỗng lớn nhất k sao cho k dòng cuối hist == k dòng đầu live. */
    fun boundaryOverlap(hist: List<String>, live: List<String>): Int {
        // Only the last 40 history lines count, and blank lines are dropped first, so blank gaps
        // never break a match.
        val h = hist.takeLast(40).map { it.trimWs() }.filter { it.isNotEmpty() }
        val l = live.map { it.trimWs() }.filter { it.isNotEmpty() }
        // Trying the largest k first makes the first match the maximal overlap.
        for (k in min(h.size, l.size) downTo 1) {
            if (h.takeLast(k) == l.take(k)) return k
        }
        return 0
    }

    fun histGiaoLive(hist: List<String>, live: List<String>): Boolean {
        val nhhest = hist.takeLast(40).count { it.trimWs().isNotEmpty() }
        // A history tail with no non-empty lines never overlaps.
        if (nhhest <= 0) return false
        return boundaryOverlap(hist, live) >= threshold(nhhest)
    }
}
