/*
 * Holds one source-file listing entry and converts it to and from JSON, using the same "duong",
 * "sha" and "size" keys that manifest parsing reads.
 */
package com.selvalio.ags.ui.xvid

import org.json.JSONObject

/**
 * 1 mục KÊ của 1 file nguồn: path, sha, size, where và dai (tùy chọn).
 */
data class AgsvNguonKe(
    val duong: String, val sha: String, val size: Long,
    val where: String, val dai: Double? = null,
) {
    /**
     * The "dai" key is written only when present, so tu reads it back as null.
     */
    fun json(): JSONObject = JSONObject()
        .put("duong", duong).put("sha", sha).put("size", size).put("where", where)
        .also { if (dai != null) it.put("dai", dai) }

    companion object {
        /**
         * Missing keys become an empty string or 0, and "dai" survives only if it is numeric.
         */
        fun tu(o: JSONObject): AgsvNguonKe = AgsvNguonKe(
            duong = o.optString("duong"), sha = o.optString("sha"),
            size = o.optLong("size"), where = o.optString("where"),
            dai = (o.opt("dai") as? Number)?.toDouble())
    }
}
