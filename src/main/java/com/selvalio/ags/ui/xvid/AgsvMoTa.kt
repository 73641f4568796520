package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject

/**
 * Kiểm tra lệnh và tham số mô-tả-nguồn (`nguon mota set` / `nguon mota del`).
 */
object AgsvMoTa {

    /** Số mốc tối đa mỗi nguồn. */
    const val TOI_DA: Int = 2_000

    /** Trần ký-tự `x`, tính theo codepoint. */
    const val CHU_MAX: Int = 500

    /**
     * Đọc JSON mảng [{t,x,llm,luc}]. Trả cặp (mục, loi): mục là các mốc đã chuẩn hóa
     * (llm luôn "nano", luc mặc định 0); loi khác null là câu lỗi.
     */
    fun parse(s: String): Pair<List<JSONObject>, String?> {
        // Chỉ nhận JSON mảng; chuỗi không phân tích được coi như rỗng.
        val arr = runCatching { JSONArray(s) }.getOrNull()
        if (arr == null || arr.length() == 0)
            return emptyList<JSONObject>() to
                "nguon mota set: tham số 2 phải là JSON mảng [{t,x,llm,luc}] không rỗng"
        if (arr.length() > TOI_DA)
            return emptyList<JSONObject>() to "nguon mota set: tối đa 2000 mốc mỗi nguồn"
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            val m = arr.opt(i) as? JSONObject
            val t = (m?.opt("t") as? Number)?.toDouble()
            // One bad element rejects the whole array, and a non-object element arrives here as m
            // null.
            if (m == null || t == null || t.isNaN() || t.isInfinite() || t < 0.0)
                return emptyList<JSONObject>() to
                    "nguon mota set: t phải là số hữu hạn ≥ 0"
            val x = m.opt("x") as? String
            // Counted in codepoints, so an emoji stored as a surrogate pair counts as 1 and 500
            // such emoji (1000 chars) pass.
            if (x.isNullOrEmpty() || x.codePointCount(0, x.length) > CHU_MAX)
                return emptyList<JSONObject>() to
                    "nguon mota set: mô tả x phải 1–500 ký tự"
            val llm = (m.opt("llm") as? String) ?: ""
            // A missing or non-string llm reads as "" and is accepted, while the output always
            // stores "nano".
            if (llm != "" && llm != "nano")
                return emptyList<JSONObject>() to "nguon mota set: llm chỉ nhận nano"
            val luc = (m.opt("luc") as? Number)?.toDouble() ?: 0.0
            // A missing luc defaults to 0.0, and negative values pass because only NaN and
            // infinity are rejected.
            if (luc.isNaN() || luc.isInfinite())
                return emptyList<JSONObject>() to
                    "nguon mota set: t phải là số hữu hạn ≥ 0"
            out.add(
                JSONObject()
                    .put("t", t)
                    .put("x", x)
                    .put("llm", "nano")
                    .put("luc", luc)
            )
        }
        return out to null
    }

    /**
     * Kiểm tham số lệnh `nguon.mota.*` trước khi chạy. Trả câu lỗi, hoặc null nếu hợp lệ.
     */
    fun kiem(verb: String, el: String, a: List<String>): String? {
        // For example, "nguon.mota.set" becomes "nguon mota set" in messages.
        val ten = verb.replace(".", " ")
        if (el.isNotEmpty()) return "$ten: không dùng -element"
        val sha = a.firstOrNull()
        // Exactly 64 lowercase hex characters are required, so uppercase is rejected.
        if (sha == null || !AgsvLenhKiem.re("^[0-9a-f]{64}$", sha))
            return "$ten cần sha256 (64 hex thường) của nguồn — lấy ở info nguon"
        if (verb == "nguon.mota.set") {
            if (a.size != 2 && a.size != 3)
                return "nguon mota set <sha> <json mảng [{t,x,llm,luc}]> [buoc:<giây>]"
            parse(a[1]).second?.let { return it }
            if (a.size == 3) {
                if (!a[2].startsWith("buoc:"))
                    return "nguon mota set: tham số 3 chỉ nhận buoc:<giây>"
                // drop(5) strips "buoc:", so "buoc:0.5" checks "0.5" against 0.1–3600.
                if (AgsvLenhKiem.so(a[2].drop(5), 0.1, 3600.0) == null)
                    return "nguon mota set: buoc ngoài 0.1–3600"
            }
        } else {
            // Any verb other than set is handled as del.
            if (a.size > 2) return "nguon mota del <sha> [t:<giây>|all]"
            if (a.size == 2 && a[1] != "all") {
                if (!a[1].startsWith("t:"))
                    return "nguon mota del <sha> [t:<giây>|all]"
                // drop(2) strips "t:", and "all" skips this check.
                if (AgsvLenhKiem.so(a[1].drop(2), 0.0, 99999.0) == null)
                    return "nguon mota del: t ngoài 0–99999"
            }
        }
        return null
    }
}
