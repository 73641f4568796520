/*
 * Turns paid amounts into chat badges: vnd and vndFromJson read a value as a non-negative Long or
 * null, and tier buckets it. short renders it compactly, and nameBadge returns an amount only for
 * incoming group messages.
 */
package com.selvalio.ags.ui.zalo

import org.json.JSONObject

/**
 * Badge số tiền trên danh sách chat Zalo.
 *
 * Chỉ trên tên *hội nhóm*; chat 1-1 không có badge.
 */
object ZaloMoney {
    enum class Tier { None, Zero, Normal, High } // None = chưa có tiền

    /**
     * 999 gives "999đ", 1_499 gives "1k", and 999_500 rounds to k = 1000, so it falls through to
     * "1tr". 1_250_000 gives x10 = 13, so "1,3tr".
     */
    fun short(vnd: Long): String {
        val n = vnd.coerceAtLeast(0)
        if (n == 0L) return "0đ"
        if (n < 1000) return "${n}đ"
        val k = (n + 500) / 1000
        if (k < 1000) return "${k}k"
        val x10 = (n + 50_000) / 100_000
        val wholeT = x10 / 10
        val dec = x10 % 10
        return if (dec == 0L) "${wholeT}tr" else "$wholeT,${dec}tr"
    }

    /**
     * Fractions are truncated and negatives become 0; booleans and strings give null.
     */
    fun vnd(any: Any?): Long? = when (any) {
        null, is Boolean -> null
        is Number -> any.toLong().coerceAtLeast(0)
        else -> null
    }

    fun vndFromJson(o: JSONObject?, key: String = "paid_vnd"): Long? {
        // A missing key or JSON null gives null, which tier maps to None, not Zero.
        if (o == null || !o.has(key) || o.isNull(key)) return null
        return vnd(o.opt(key))
    }

    /** Ghi chú kèm tiền; khoá thiếu, null hoặc rỗng → null. */
    fun ghiChuFromJson(o: JSONObject?, key: String = "ghi_chu"): String? =
        if (o == null || o.isNull(key)) null else o.optString(key).ifEmpty { null }

    fun tier(vnd: Long?): Tier = when {
        vnd == null -> Tier.None
        vnd <= 0L -> Tier.Zero
        // Exactly 1_000_000 is already High.
        vnd >= 1_000_000L -> Tier.High
        else -> Tier.Normal
    }

    fun nameBadge(m: JSONObject, isGroup: Boolean): Long? {
        if (!isGroup) return null
        // Outgoing messages never get a badge, even when they carry paid_vnd.
        if (m.optString("direction") == "out") return null
        return vndFromJson(m)
    }

    fun nameBadge(m: Map<String, Any>, isGroup: Boolean): Long? {
        if (!isGroup) return null
        if (m["direction"] as? String == "out") return null
        return vnd(m["paid_vnd"])
    }
}
