package com.selvalio.ags.net

import com.selvalio.ags.util.str
import org.json.JSONArray
import org.json.JSONObject

/** Một quicknote đầy đủ từ API: id, tiêu đề, chữ, các khối (raw | media), ghim. */
data class QNoteFull(
    val id: Long,
    val title: String,        // tieu_de, hoặc prompt nếu trống
    val text: String,         // answer, hoặc text nếu trống
    val blocks: List<QNBlock>,
    val pinned: Boolean = false,
) {
    val hasMedia get() = blocks.any { it.isMedia }

    /** Render có khối? (có media, hoặc các khối raw riêng lẻ). */
    val useBlocks get() = blocks.isNotEmpty() && (hasMedia || blocks.any { it.isRaw })

    /** Toàn bộ chữ — gồm cả transcript của file trong khối, để "sao chép toàn bộ" đủ nội dung. */
    val plainText: String get() = if (blocks.isNotEmpty())
        /**
         * Media blocks contribute their transcript, not their text. Blank pieces are dropped, and
         * if nothing remains the note's own text is used.
         */
        blocks.map { if (it.isMedia) it.transcript else it.text }.map { it.trim() }
            .filter { it.isNotEmpty() }.joinToString("\n").ifEmpty { text }
    else text

    companion object {
        /** Đọc một hồ sơ từ API; null nếu thiếu id hợp lệ. */
        fun parse(d: JSONObject): QNoteFull? {
            // The id may arrive as a number or a numeric string. A missing or null id gives -1,
            // and so does a value optLong cannot convert, so the record is rejected.
            val id = if (d.has("id") && !d.isNull("id")) (d.optString("id").toLongOrNull() ?: d.optLong("id", -1L)) else -1L
            if (id < 0) return null
            val blocks = d.optJSONArray("blocks")?.let { a ->
                (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { QNBlock.parse(it) } }
            } ?: emptyList()
            return QNoteFull(
                id = id,
                title = d.str("tieu_de").ifEmpty { d.str("prompt") },
                text = d.str("answer").ifEmpty { d.str("text") },
                blocks = blocks,
                pinned = d.optBoolean("pinned", false),
            )
        }

        private fun arrOf(a: JSONArray): List<JSONObject>? {
            val l = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            // An array counts as records only if at least one object has an id. Otherwise the
            // search moves on.
            return if (l.any { it.has("id") }) l else null
        }
        fun findRecords(j: JSONObject): List<JSONObject> {
            for (key in listOf("entries", "notes", "items", "quicknotes", "list", "data", "results")) {
                // Known keys are tried in this order. A nested object under a key is searched
                // recursively before the next key is tried.
                j.optJSONArray(key)?.let { a -> arrOf(a)?.let { return it } }
                j.optJSONObject(key)?.let { n -> val r = findRecords(n); if (r.isNotEmpty()) return r }
            }
            // As a last resort, any array under any key is accepted, in the JSON object's key
            // order.
            val ks = j.keys(); while (ks.hasNext()) { j.optJSONArray(ks.next())?.let { a -> arrOf(a)?.let { return it } } }
            return emptyList()
        }
        fun nextBefore(j: JSONObject): Long? {
            val v = if (j.has("next_before")) j.opt("next_before") else j.optJSONObject("data")?.opt("next_before")
            // The cursor may be a number or a numeric string. Zero or a negative value means there
            // is no further page.
            return (when (v) { is Number -> v.toLong(); is String -> v.toLongOrNull(); else -> null })?.takeIf { it > 0 }
        }
        /** Trang danh sách: các hồ sơ đầy đủ + cursor next_before (null nếu không có). */
        fun parseList(text: String): Pair<List<QNoteFull>, Long?> {
            val j = JSONObject(text)
            val list = findRecords(j).mapNotNull { parse(it) }
            return Pair(list, nextBefore(j))
        }
    }
}
