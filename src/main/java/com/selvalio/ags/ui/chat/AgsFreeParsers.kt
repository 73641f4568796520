package com.selvalio.ags.ui.chat

import com.selvalio.ags.chat.AgsFreeChip
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsers thuần cho luật/thứ tự. Không Compose.
 */
object AgsFreeParsers {

    fun parseLuat(raw: String?): Pair<List<String>, List<AgsFreeLuat>> {
        if (raw.isNullOrBlank()) return emptyList<String>() to emptyList()
        // Unparseable JSON returns two empty lists, the same as blank input, so callers cannot
        // tell them apart.
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList<String>() to emptyList()
        val ht = mutableListOf<String>()
        o.optJSONArray("he_thong")?.let { a -> for (i in 0 until a.length()) { val s = a.optString(i); if (s.isNotEmpty()) ht.add(s) } }
        val ds = mutableListOf<AgsFreeLuat>()
        o.optJSONArray("luat")?.let { a ->
            for (i in 0 until a.length()) { val x = a.optJSONObject(i) ?: continue
                // Rules are kept even with an empty id or mau; only non-object entries are
                // skipped.
                ds.add(AgsFreeLuat(x.optString("id", ""), x.optString("mau", ""),
                    x.optBoolean("khong_hoa_thuong", false), x.optBoolean("la_regex", false))) }
        }
        return ht to ds
    }

    // Thứ tự cascade. null nếu rỗng hoặc lỗi.
    fun parseThuTu(raw: String?): AgsFreeThuTuData? {
        if (raw.isNullOrBlank()) return null
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // A missing or JSON-null ho_tro_playlist counts as true, so playlists are offered by
        // default.
        val hoTro = if (o.has("ho_tro_playlist") && !o.isNull("ho_tro_playlist")) o.optBoolean("ho_tro_playlist", true) else true
        val tt = mutableListOf<AgsFreeTangItem>()
        o.optJSONArray("thu_tu")?.let { a ->
            for (i in 0 until a.length()) {
                val x = a.optJSONObject(i) ?: continue
                // An empty or missing loai is treated as free.
                val loai = x.optString("loai", "").ifEmpty { "free" }; val id = x.optString("id", "")
                var ten = x.optString("ten", "")
                // A missing ten gets a fallback label, and any unknown loai is labelled as a
                // playlist using id.
                if (ten.isEmpty()) ten = when (loai) {
                    "free" -> "Model FREE của Agent"; "paid" -> "Model trả phí của Agent"; else -> "Playlist AGS LLM/$id"
                }
                tt.add(AgsFreeTangItem(loai, id, ten))
            }
        }
        val pls = mutableListOf<AgsFreePlaylistOption>()
        o.optJSONArray("playlists")?.let { a ->
            for (i in 0 until a.length()) {
                val x = a.optJSONObject(i) ?: continue
                // Playlists without an id are dropped, and a missing ten falls back to the id.
                val id = x.optString("id", ""); if (id.isEmpty()) continue
                var ten = x.optString("ten", ""); if (ten.isEmpty()) ten = id
                pls.add(AgsFreePlaylistOption(id, ten))
            }
        }
        return AgsFreeThuTuData(hoTro, tt, pls)
    }

    // Tuỳ chọn có thể thêm: tầng trả phí nếu chưa có, và các playlist chưa nằm trong cascade.
    fun tuyChonThem(thuTu: List<AgsFreeTangItem>, hoTroPlaylist: Boolean, playlists: List<AgsFreePlaylistOption>): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        if (thuTu.none { it.loai == "paid" }) out.add("paid" to "Model trả phí của Agent")
        if (hoTroPlaylist) {
            // Only pl entries are compared, via plId against playlist id, so playlists already in
            // the cascade are not offered again.
            val trong = thuTu.filter { it.loai == "pl" }.map { it.plId }.toHashSet()
            for (p in playlists) if (p.id !in trong) out.add("pl:${p.id}" to "Playlist AGS LLM/${p.ten}")
        }
        return out
    }

    // Tên model hiển thị trên chip theo trạng thái.
    fun tenModel(chip: AgsFreeChip): String = when {
        !chip.bat -> "— (AGS FREE đang tắt)"
        chip.dangDoi -> "đang đổi model…"
        chip.choHoi -> "chờ hồi lượt…"
        else -> chip.nhanHienThi
    }


    /** Một tầng của chuỗi nguồn: "free", "paid", "pl:<id>", còn lại là model tự viết. */
    data class Tang(val loai: String, val id: String)

    fun phanTangChuoi(c: String): Tang = when {
        c == "free" || c == "paid" -> Tang(c, "")
        c.startsWith("pl:") -> Tang("pl", c.removePrefix("pl:"))
        else -> Tang("tu_viet", c)
    }

    fun moTaTang(t: Tang): String = when (t.loai) {
        "free" -> "Model FREE của Agent"
        "paid" -> "Model trả phí của Agent"
        "pl" -> "Playlist AGS LLM/${t.id}"
        else -> t.id
    }

    /** Playlist có tên, mỗi id một lần. */
    fun ganTenPlaylist(thuTu: List<AgsFreeTangItem>, playlists: List<AgsFreePlaylistOption>): List<AgsFreePlaylistOption> =
        playlists.filter { it.id.isNotEmpty() }.distinctBy { it.id }

    /** Mẫu dạng /…/ là regex. */
    fun coGoiRegex(mau: String): Boolean = mau.length >= 2 && mau.startsWith("/") && mau.endsWith("/")

    private fun token(t: AgsFreeTangItem): String = when (t.loai) {
        "pl" -> "pl:" + t.ten.substringAfterLast('/')
        "tu_viet" -> t.ten
        else -> t.loai
    }

    /** Chuỗi nguồn khi bỏ tầng thứ [i]. */
    fun boTangChuoi(thuTu: List<AgsFreeTangItem>, i: Int): String =
        thuTu.filterIndexed { j, _ -> j != i }.joinToString("|", transform = ::token)

    /** Chuỗi nguồn khi thêm tầng [chon] ("paid" | "pl:<id>") vào cuối. */
    fun themTangChuoi(thuTu: List<AgsFreeTangItem>, chon: String): String =
        (thuTu.map(::token) + chon).joinToString("|")
}

/** Các chuỗi trong mảng JSON (bỏ phần tử rỗng). */
internal fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
