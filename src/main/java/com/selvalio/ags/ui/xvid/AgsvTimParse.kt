package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parser ket qua tim: trich `ket_qua` + `ghi_chu` tu JSON service tra.
 *
 * Tra ve ds rong khi JSON hong hoac khong co ket_qua.
 */
object AgsvTimParse {

    /** (ket qua, ghi_chu). Mot muc hong khong lam rot ca lo. */
    fun phanTich(text: String): Pair<List<AgsvKQTim>, List<String>> {
        // Malformed text yields two empty lists instead of throwing.
        val j = runCatching { JSONObject(text) }.getOrNull()
            ?: return emptyList<AgsvKQTim>() to emptyList()
        val arr = j.optJSONArray("ket_qua") ?: JSONArray()
        val ds = ArrayList<AgsvKQTim>()
        for (i in 0 until arr.length()) {
            // Non-object entries and entries without an id are skipped, and the remaining entries
            // are still kept.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id")
            if (id.isEmpty()) continue
            // A non-numeric rong, cao or giay becomes 0. Fractional width and height are truncated
            // by toInt.
            ds.add(
                AgsvKQTim(
                    id,
                    o.optString("loai"),
                    o.optString("tieu_de"),
                    o.optString("tac_gia"),
                    o.optString("giay_phep"),
                    o.optString("link_goc"),
                    (o.opt("rong") as? Number)?.toInt() ?: 0,
                    (o.opt("cao") as? Number)?.toInt() ?: 0,
                    (o.opt("giay") as? Number)?.toDouble() ?: 0.0,
                ),
            )
        }
        // A missing or non-array ghi_chu gives an empty list.
        val gc = j.optJSONArray("ghi_chu")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList()
        return ds to gc
    }
}
