package com.selvalio.ags.ui.agent

import org.json.JSONObject

/** Một dòng log: ai làm việc gì lúc nào, kèm ghi chú. */
data class AgsCodeLog(val id: Int, val at: Double, val ai: String, val viec: String, val ghiChu: String) {
    companion object {
        /**
         * Missing keys fall back to 0 or an empty string, and "at" falls back to 0.0.
         */
        fun fromJson(o: JSONObject) = AgsCodeLog(
            id = o.optInt("id"), at = o.optDouble("at", 0.0),
            ai = o.optString("ai"), viec = o.optString("viec"), ghiChu = o.optString("ghi_chu")
        )
    }
}
