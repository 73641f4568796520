/*
 * Converts scroll input into page-key steps: gomDong folds pixel deltas into line units kept in a
 * caller-held Gom and emits capped, time-spaced batches, while trangCung maps one large swipe
 * directly to a key.
 */
package com.selvalio.ags.chat.gominal

import kotlin.math.floor

object GominalVuot {

    fun kieuChip(chu: String): String =
        if (chu.isEmpty()) "" else if (chu == "↓ Có chữ mới") "moi" else "cu"

    fun truc(vx: Double, vy: Double): String = if (kotlin.math.abs(vy) >= kotlin.math.abs(vx)) "doc" else "ngang"

    const val LO_GIAY = 0.05
    const val LO_TRAN = 10
    const val NGUONG_CUNG = 24.0

    /**
     * last starts far in the past so the first batch is never throttled.
     */
    data class Gom(var acc: Double = 0.0, var last: Double = -1e9)

    data class LoBanhXe(val huong: String, val n: Int)

    fun gomDong(st: Gom, dPx: Double, cellH: Double, now: Double): LoBanhXe? {
        if (!(cellH > 0)) return null
        var acc = st.acc
        val dy = dPx / cellH
        if (dy != 0.0) {
            // A change of direction drops what was gathered so far.
            if (acc != 0.0 && (acc < 0) != (dy < 0)) acc = 0.0
            acc += dy
        }
        if (Math.abs(acc) < 1.0) {
            st.acc = acc
            return null
        }
        if (now - st.last < LO_GIAY) {
            st.acc = acc
            return null
        }
        val n = minOf(LO_TRAN, floor(Math.abs(acc)).toInt())
        val len = acc > 0
        /**
         * Only the emitted lines are removed: acc 13.4 gives n 10 and keeps 3.4, and acc -2.7
         * gives n 2 and keeps -0.7.
         */
        st.acc = acc + (if (len) -n else n).toDouble()
        st.last = now
        return LoBanhXe(if (len) "PPage" else "NPage", n)
    }

    fun trangCung(dy: Double): String? =
        if (Math.abs(dy) < NGUONG_CUNG) null else if (dy > 0) "PPage" else "NPage"
}
