/*
 * Holds one task record built from a JSON object, with a per-key integer map vai and a boolean map
 * nhuong beside its text and revision fields.
 */
package com.selvalio.ags.ui.agent

import org.json.JSONObject

/** Tác vụ: bọc vai + nhường. */
data class AgsCodeTask(
    val id: Int,
    val projectId: Int = 0,
    val slug: String = "",
    val ten: String = "",
    val mucTieu: String = "",
    val hienTrang: String = "code",
    val hienTrangGhi: String = "",
    val bung: Boolean = false,
    val rev: Int = 0,
    val updatedAt: Double = 0.0,
    val vai: Map<String, Int> = emptyMap(),
    val nhuong: Map<String, Boolean> = emptyMap(),
) {
    /**
     * Falls back to slug when ten is empty, so ten "" and slug "fix-login" give "fix-login".
     */
    val title get() = ten.ifEmpty { slug }

    companion object {
        /**
         * A missing or non-object key yields an empty map, and a value that is not an integer
         * becomes 0.
         */
        private fun intMapFrom(o: JSONObject, k: String): Map<String, Int> = o.optJSONObject(k)?.let { obj ->
            buildMap { obj.keys().forEach { key -> put(key, obj.optInt(key)) } }
        } ?: emptyMap()
        private fun boolMapFrom(o: JSONObject, k: String): Map<String, Boolean> = o.optJSONObject(k)?.let { obj ->
            buildMap { obj.keys().forEach { key -> put(key, obj.optBoolean(key)) } }
        } ?: emptyMap()

        /**
         * Only id is required (getInt throws when it is absent). A missing hien_trang reads as an
         * empty string, not the constructor default "code".
         */
        fun fromJson(o: JSONObject) = AgsCodeTask(
            id = o.getInt("id"), projectId = o.optInt("project_id"),
            slug = o.optString("slug"), ten = o.optString("ten"),
            mucTieu = o.optString("muc_tieu"), hienTrang = o.optString("hien_trang"),
            hienTrangGhi = o.optString("hien_trang_ghi"), bung = o.optBoolean("bung"),
            rev = o.optInt("rev"), updatedAt = o.optDouble("updated_at", 0.0),
            vai = intMapFrom(o, "vai"), nhuong = boolMapFrom(o, "nhuong"),
        )
    }
}
