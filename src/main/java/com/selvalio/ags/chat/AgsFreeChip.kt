package com.selvalio.ags.chat

import kotlin.collections.listOf
import org.json.JSONObject

data class AgsFreeChip(
    /** Khoá JSON `bat`. */
    val bat: Boolean = false,
    /** Khoá JSON `co_chip`. */
    val coChip: Boolean = false,
    val dangDoi: Boolean = false,
    val choHoi: Boolean = false,
    /** Khoá JSON `ho_tro_playlist`, mặc định true khi thiếu hoặc null. */
    val hoTroPlaylist: Boolean = true,
    val model: String = "",
    val lyDoTat: String = "",
    /** Khoá JSON `chip_nhan`, "" khi không có. */
    val chipNhan: String = "",
    val tang: String = "",
) {
    /**
     * Tên model sạch (bỏ `provider/` ở đầu + hậu tố `:free`/`-free` cuối).
     * VD `openai/gpt-oss-20b:free` → `gpt-oss-20b`.
     */
    val tenNgan: String
        get() {
            var name = model
            val slash = name.indexOf('/')
            // Only text up to the first slash is dropped, so "a/b/c" becomes "b/c".
            if (slash >= 0) name = name.substring(slash + 1)
            for (suffix in listOf(":free", "-free")) {
                // Suffix match ignores case, but at most one suffix is removed and the rest keeps
                // its casing; "X:FREE" becomes "X".
                if (name.lowercase().endsWith(suffix)) {
                    name = name.dropLast(suffix.length)
                    break
                }
            }
            // Covers an empty model and models like "openai/" or ":free" that strip to nothing.
            return name.ifEmpty { "mặc định" }
        }

    /** Nhãn chip hiển thị: chip_nhan nếu có, không → tên model ngắn. */
    val nhanHienThi: String get() = chipNhan.ifEmpty { tenNgan }

    companion object {
        fun parse(o: JSONObject?): AgsFreeChip {
            if (o == null) return AgsFreeChip()
            return AgsFreeChip(
                bat = o.optBoolean("bat", false),
                coChip = o.optBoolean("co_chip", false),
                dangDoi = o.optBoolean("dang_doi", false),
                choHoi = o.optBoolean("cho_hoi", false),
                hoTroPlaylist = if (o.has("ho_tro_playlist") && !o.isNull("ho_tro_playlist")) {
                    // Values optBoolean cannot read as a boolean also fall back to true.
                    o.optBoolean("ho_tro_playlist", true)
                } else true,
                model = o.optString("model", ""),
                lyDoTat = o.optString("ly_do_tat", ""),
                chipNhan = o.optString("chip_nhan", ""),
                tang = o.optString("tang", ""),
            )
        }

        fun parseRaw(raw: String?): AgsFreeChip {
            if (raw.isNullOrBlank()) return AgsFreeChip()
            // Malformed JSON yields the all-default chip instead of throwing, so bat reads false.
            return runCatching { parse(JSONObject(raw)) }.getOrDefault(AgsFreeChip())
        }
    }
}
