package com.selvalio.ags.chat

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Bảng tra draft local theo key, lưu trong SharedPreferences `prompt-drafts`:
 * mỗi key là 1 entry → JSON {text, at} (`at` = ms lần gõ cuối, dùng để prune).
 */
object LocalDrafts {
    private const val PREFS = "prompt-drafts"

    /** Key draft chat chứa `#`; key không có `#` bị [pruneInMemory] xoá. */
    fun isChatKey(key: String): Boolean = '#' in key

    /** Có kèm `at` để prune theo tuổi. */
    data class Entry(val text: String, val at: Long)

    /**
     * 30 days is 2,592,000,000 ms, and the 30L keeps the product in Long.
     */
    const val MAX_AGE_MS = 30L * 24 * 3600 * 1000  // 30 ngày từ lần gõ cuối → xoá
    const val MAX_ENTRIES = 200                    // cap để bảng không phình vô hạn

    /** encode/decode thuần → JSON {text, at}. */
    fun encode(text: String, at: Long): String =
        JSONObject().put("text", text).put("at", at).toString()

    /** Null = chưa lưu draft cho key này. Blob hỏng → coi như plain-text cũ. */
    fun decode(raw: String?): Entry? {
        if (raw.isNullOrEmpty()) return null
        return try {
            val o = JSONObject(raw)
            // JSON without a text field is kept whole as the draft text, with at 0.
            if (!o.has("text")) Entry(raw, 0L) else Entry(o.getString("text"), o.optLong("at", 0L))
        } catch (e: Exception) {
            Entry(raw, 0L)  // plain string (chưa đổi định dạng)
        }
    }

    /** Prune trên map thuần, không đụng disk. Trả về số entry đã xoá. */
    fun pruneInMemory(map: MutableMap<String, Entry>, now: Long = System.currentTimeMillis(),
        maxAgeMs: Long = MAX_AGE_MS, maxEntries: Int = MAX_ENTRIES): Int {
        var removed = 0
        // Quét 0: key không phải key chat → xoá hẳn
        val legacy = map.keys.filter { !isChatKey(it) }
        // Keys are collected first and then removed, so the map is not changed while it is being
        // iterated.
        legacy.forEach { map.remove(it); removed++ }
        // Quét 1: quá TTL kể từ lần gõ cuối → xoá
        val stale = map.entries.filter { it.value.at > 0 && now - it.value.at > maxAgeMs }.map { it.key }
        stale.forEach { map.remove(it); removed++ }
        // Quét 2: vượt cap → giữ maxEntries mới gõ nhất, xoá phần còn lại
        if (map.size > maxEntries) {
            // For example, 205 entries with a cap of 200 drop the 5 with the smallest at.
            val drop = map.entries.sortedBy { it.value.at }.take(map.size - maxEntries).map { it.key }
            drop.forEach { map.remove(it); removed++ }
        }
        return removed
    }

    fun save(ctx: Context, key: String, text: String) {
        with(prefs(ctx).edit()){
            // Empty text deletes the key, so no empty draft is ever stored, and commit writes
            // synchronously.
            if(text.isEmpty()) remove(key) else putString(key, encode(text, System.currentTimeMillis()))
            commit()
        }
    }

    fun load(ctx: Context, key: String): String? =
        decode(prefs(ctx).getString(key, null))?.text?.takeIf { it.isNotEmpty() }

    /** Đọc TOÀN BỘ prefs → map thuần → [pruneInMemory] → RESET rồi ghi trở lại. */
    fun prune(ctx: Context, now: Long = System.currentTimeMillis()) {
        val prefs = prefs(ctx)
        val map = mutableMapOf<String, Entry>()
        prefs.all.forEach { (k, v) ->
            if (v is String) {
                val e = decode(v) ?: return@forEach
                // This makes the first prune start the 30-day clock for old blobs instead of
                // deleting them at once.
                map[k] = if (e.at > 0) e else e.copy(at = now)  // blob cũ (at=0) → ghim at=now
            }
        }
        pruneInMemory(map, now)
        // Clearing first also drops keys with non-String values and everything pruned, and only
        // surviving non-empty drafts are written back.
        with(prefs.edit().clear()) {
            map.forEach { (k, e) -> if (e.text.isNotEmpty()) putString(k, encode(e.text, e.at)) }
            commit()
        }
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
