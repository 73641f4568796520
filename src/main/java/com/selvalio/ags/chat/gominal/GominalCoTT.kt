package com.selvalio.ags.chat.gominal

import org.json.JSONObject

/**
 * Thông tin đồng bộ GIỮ LẠI theo hội thoại.
 *
 * - [ap]: khung (cols×rows). null = không có khung hợp lệ.
 * - [nhay]: cờ "nhảy" đọc từ gói.
 * - [ghim]: máy nào ghim khung cỡ (mã máy, tên, cols×rows).
 * - [coGhim]: gói có mang trường "ghim" hay không.
 * - [cuon]: trạng thái hạn lịch; "cung" = đang cữ. null = gói KHÔNG nói gì về
 *   hạn lịch.
 */
data class GominalCoTT(
    val ap: Co? = null,
    val nhay: Boolean = false,
    val ghim: Ghim? = null,
    val coGhim: Boolean = false,
    val cuon: String? = null,
) {
    /** Máy [may] có đang ghim khung không? */
    fun ghimCua(may: String) = ghim?.may == may
    /** TT nút ghim cho máy [may] */
    fun ghimTT(may: String): String = when {
        ghim == null -> "Chưa máy nào ghim — mỗi máy tự vừa khung"
        ghim.may == may -> "Máy này đang ghim cỡ"
        else -> "Đang theo ${ghim.ten.ifEmpty { "máy khác" }} ${ghim.cols}×${ghim.rows}"
    }

    data class Ghim(val may: String, val ten: String, val cols: Int, val rows: Int)
    data class Co(val cols: Int, val rows: Int)

    companion object {
        fun fromJson(obj: JSONObject): GominalCoTT {
            val ap = obj.optJSONObject("ap")?.let { a ->
                val c = a.optInt("cols", 0); val r = a.optInt("rows", 0)
                // A zero or negative size in either dimension means no valid frame.
                if (c > 0 && r > 0) Co(c, r) else null
            }
            val gmin = obj.optJSONObject("ghim")?.let { g ->
                val m = g.optString("may", "")
                if (m.isEmpty()) null else
                    Ghim(m, g.optString("ten", ""), g.optInt("cols", 0), g.optInt("rows", 0))
            }
            // Absent, JSON null and empty string all become null, so cung() falls back to the
            // local value.
            val cuon = if (obj.has("cuon") && !obj.isNull("cuon"))
                obj.optString("cuon", "").ifEmpty { null } else null
            // coGhim is true whenever the key exists, even when ghim is null because "may" was
            // empty or the value was not an object.
            return GominalCoTT(ap, obj.optBoolean("nhay", false), gmin, obj.has("ghim"), cuon)
        }
    }
}
