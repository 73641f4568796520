package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject

// agsv — mã hóa/giải mã bundle danh mục (parse thô host, TRỘN, pure, JVM-test được; I/O+bridge ở AgsvDanhMucTinh).

object AgsvDanhMuc {

    data class Muc(val id: String, val loai: String, val ten: String, val nhom: String)
    data class Bo(
        val cat: List<Muc> = emptyList(),
        val loc: List<Muc> = emptyList(),
        val fx: List<Muc> = emptyList(),
    ) { val rong get() = cat.isEmpty() && loc.isEmpty() && fx.isEmpty() }

    /**
     * Falls back to the id when ten is missing, not a string, or empty.
     */
    private fun tenOr(j: JSONObject, id: String) = (j.opt("ten") as? String)?.ifEmpty { null } ?: id

    /**
     * Returns an empty list when the text is not a JSON object or has no "muc" array.
     */
    fun parseCat(text: String): List<Muc> {
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return emptyList()
        val ms = o.optJSONArray("muc") ?: return emptyList()
        return objs(ms).mapNotNull { j ->
            val id = (j.opt("id") as? String)?.ifEmpty { null }
            val loai = (j.opt("loai") as? String)?.ifEmpty { null }
            // Items without a non-empty string id or loai are dropped. A missing nhom becomes "".
            if (id == null || loai == null) null else Muc(id, loai, tenOr(j, id), (j.opt("nhom") as? String) ?: "")
        }
    }

    // thô (host, lọc vào): mục loc + fx(id) -> fx lọc theo coFx.
    fun parseHinh(text: String, coFx: (String) -> Boolean): Pair<List<Muc>, List<Muc>> {
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return Pair(emptyList(), emptyList())
        fun ds(k: String) = objs(j.optJSONArray(k)).mapNotNull { x ->
            val id = (x.opt("id") as? String)?.ifEmpty { null } ?: return@mapNotNull null
            Muc(id, k, tenOr(x, id), (x.opt("nhom") as? String) ?: "")
        }
        // Only fx is filtered through coFx. Every loc item with an id is kept.
        return Pair(ds("loc"), ds("fx").filter { coFx(it.id) })
    }

    // THUẦN. Tầng host THẮNG theo loại; bù loại/loc/fx thiếu từ bundle trước; cuối rỗng.
    fun tron(host: Bo?, dem: Bo?, tinh: Bo): Bo {
        val tang = listOfNotNull(host, dem, tinh)
        val loais = LinkedHashSet<String>().apply { tang.forEach { b -> b.cat.forEach { add(it.loai) } } }
        val cat = mutableListOf<Muc>()
        // Each loai comes wholly from the first layer that has it, in the order host, dem, tinh;
        // it is never merged. For example, if host has "a" and dem has "a" and "b", then "a" comes
        // from host and "b" from dem.
        for (loai in loais) { val b = tang.first { b -> b.cat.any { it.loai == loai } }; cat += b.cat.filter { it.loai == loai } }
        // loc and fx are taken whole from the first layer where they are non-empty.
        val loc = tang.firstOrNull { it.loc.isNotEmpty() }?.loc ?: emptyList()
        val fx = tang.firstOrNull { it.fx.isNotEmpty() }?.fx ?: emptyList()
        return Bo(cat, loc, fx)
    }

    // THUẦN. Host OK mới ghi/gộp đệm; host thất bại -> giữ đệm, không kéo rỗng vào đệm.
    fun canGhiDem(host: Bo?) = host?.rong == false
    /**
     * The new bundle wins per loai. The old one fills the gaps, and Bo() adds nothing.
     */
    fun gopDem(moi: Bo, cu: Bo?) = tron(moi, cu, Bo())

    /**
     * Missing fields become "" here, so unlike parseCat no item is dropped.
     */
    private fun mucs(a: JSONArray) = objs(a).map { o -> Muc(o.optString("id"), o.optString("loai"), o.optString("ten"), o.optString("nhom")) }
    private fun json(l: List<Muc>) = JSONArray(l.map { JSONObject().put("id", it.id).put("loai", it.loai).put("ten", it.ten).put("nhom", it.nhom) })

    /**
     * Null if the text is not JSON or any of cat, loc or fx is missing.
     */
    fun giaiMa(text: String): Bo? = runCatching {
        val o = JSONObject(text)
        Bo(mucs(o.getJSONArray("cat")), mucs(o.getJSONArray("loc")), mucs(o.getJSONArray("fx")))
    }.getOrNull()

    fun maHoa(b: Bo): String = JSONObject()
        .put("cat", json(b.cat)).put("loc", json(b.loc)).put("fx", json(b.fx)).toString()
}
