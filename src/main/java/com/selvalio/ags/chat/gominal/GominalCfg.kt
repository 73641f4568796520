package com.selvalio.ags.chat.gominal

import kotlin.math.max

/**
 * Cấu hình (phần thuần) của hệ thống Gominal.
 *
 * CHIA NÚM: núm tối đa = 10 đồng/núm. Gửi n đồng → chia lũ lượt:
 * ⌈n/10⌉ núm, dư dồn núm CUỐI (núm sau ≤ núm trước, các núm trước đều = tối đa).
 *
 * Trạng thái "đang cữ" (theo HỘI THOẠI): coTT.cuon quyết định nếu có; nếu không
 * thì đọc giá trị local theo khoá `gominal:cuon.<conv>`.
 */
object GominalCfg {
    const val NUT_KEY = "gominal:cfg.nutDong"

    /** Chia "n" đồng thành các núm (mỗi núm ≤ 10), dư dồn SAU (lũ lượt). */
    fun chiaNut(n: Int): List<Int> {
        // Zero or negative n still gives one núm: n ≤ 0 yields [1], and n = 23 yields [10, 10, 3].
        var con = max(1, n)
        val ra = arrayListOf<Int>()
        while (con > 0) {
            ra += minOf(10, con)
            con -= 10
        }
        return ra
    }

    fun cuonKey(conv: String) = "gominal:cuon.$conv"

    /** Hội thoại đang CỮ? Giá trị của host thắng cache local. */
    fun cung(
        tt: GominalCoTT?,
        conv: String,
        localLookup: (String) -> String? = { null },
    ): Boolean {
        // Any non-null host value decides alone, even one other than "cung"; local is read only
        // when the host sent none.
        tt?.cuon?.let { return it == "cung" }   // host có giá trị → thắng local
        return localLookup(cuonKey(conv)) == "cung"
    }
}
