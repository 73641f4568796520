/*
 * Keeps, per device and conversation, a history of draft text snapshots, stored as a JSON array of
 * {t, s} entries with the newest first. chup adds a snapshot under limits on entry count, text
 * length, serialized size and number of conversations, then commits. A shared State links the
 * input callbacks. khiNhap snapshots the earlier text when an edit replaces most of it. khiGui
 * clears the history on send and puts the sent text in skip, so tick ignores that exact text.
 * sauGui resets prev and can clear skip.
 */
package com.selvalio.ags.ui.chat

import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

object SosVersions {
    const val tienTo = "ags.sos."
    const val maxChup = 19
    const val maxBan = 200_000
    const val maxKho = 30
    const val maxTong = 1_000_000

    data class Ver(val t: Double, val s: String)
    data class State(var skip: String = "", var prev: String = "")

    /**
     * Empty parts get defaults, so key("", "") gives "ags.sos.local.0".
     */
    fun key(dev: String, conv: String): String = "$tienTo${dev.ifEmpty { "local" }}.${conv.ifEmpty { "0" }}"
    private fun doc(st: SosStorage, k: String): List<Ver> {
        val raw = st.getItem(k) ?: return emptyList()
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                val s = o.optString("s", "")
                // An entry whose t is missing or not a number is dropped, not read as zero.
                val t = o.opt("t").let { if (it is Number) it.toDouble() else return@mapNotNull null }
                Ver(t, s)
            }
        }.getOrDefault(emptyList())
    }
    private fun json(a: List<Ver>): String { val arr = JSONArray(); for (v in a) arr.put(JSONObject().put("t", v.t).put("s", v.s)); return arr.toString() }
    /**
     * Returns whether either write succeeded. The list is newest first, so trimming from the end
     * drops the oldest, but always keeps at least one entry.
     */
    private fun saveWithinLimit(st: SosStorage, k: String, arr: List<Ver>): Boolean {
        val a = arr.toMutableList()
        var j = json(a)
        // Drop the oldest versions until the serialized list fits
        while (a.size > 1 && j.toByteArray(Charsets.UTF_8).size > maxTong) {
            a.removeAt(a.lastIndex)
            j = json(a)
        }
        if (st.setItem(k, j)) return true
        // If the store rejects the write, it tries once more with only the five newest entries.
        return st.setItem(k, json(a.take(5)))
    }

    fun ds(st: SosStorage, dev: String, conv: String): List<Ver> = doc(st, key(dev, conv))
    fun xoa(st: SosStorage, dev: String, conv: String) { st.removeItem(key(dev, conv)); st.commit() }
    fun khop(st: SosStorage, dev: String, conv: String, sent: String): Boolean {
        val t = sent.trim(); if (t.isEmpty()) return false
        return ds(st, dev, conv).any { it.s.trim() == t }
    }

    // Keeps at most maxKho stored conversations, removing those with the oldest latest version
    private fun pruneOldKeys(st: SosStorage, giu: String) {
        val prefix = tienTo
        val ks = st.keys.filter { it.startsWith(prefix) }
        if (ks.size <= maxKho) return
        // The key being written is never removed. A key with no readable versions sorts as 0.0, so
        // it goes first.
        val xs = ks.filter { it != giu }.map { k -> k to (doc(st, k).firstOrNull()?.t ?: 0.0) }.sortedBy { it.second }
        // The count includes the kept key: with 32 conversation keys, the two oldest others are
        // removed.
        for ((k, _) in xs.take(ks.size - maxKho)) st.removeItem(k)
    }

    fun chup(st: SosStorage, dev: String, conv: String, text: String, now: Double): Boolean {
        // Blank text or text over 200,000 characters is never stored.
        if (text.trim().isEmpty() || text.length > maxBan) return false
        val k = key(dev, conv)
        val a = doc(st, k).toMutableList()
        // Text identical to the newest snapshot is not stored again and causes no write.
        if (a.firstOrNull()?.s == text) return false
        a.add(0, Ver(now, text))
        // Keeps at most 19 snapshots, dropping the oldest.
        while (a.size > maxChup) a.removeAt(a.lastIndex)
        // On a failed write it returns before any pruning or commit.
        if (!saveWithinLimit(st, k, a)) return false
        pruneOldKeys(st, k)
        st.commit()
        return true
    }

    fun tick(store: SosStorage, dev: String, conv: String, text: String, now: Double, st: State): Boolean {
        if (st.skip.isNotEmpty()) {
            // While skip is set, only the exact skipped text is ignored. Any other text clears
            // skip and is snapshotted.
            if (text == st.skip) return false
            st.skip = ""
        }
        return chup(store, dev, conv, text, now)
    }

    // True when the edit replaced more than half of the previous text (common prefix and suffix excluded)
    fun matLon(prev: String, next: String): Boolean {
        if (prev.trim().isEmpty()) return false
        var p = 0
        var s = 0
        val pl = prev.length
        val nl = next.length
        // Example: "hello world" to "hello there" gives a prefix of 6 and a suffix of 0. That
        // leaves 5 changed characters, and 10 > 11 is false, so the result is false.
        while (p < pl && p < nl && prev[p] == next[p]) p++
        while (s < pl - p && s < nl - p && prev[pl - 1 - s] == next[nl - 1 - s]) s++
        return (pl - p - s) * 2 > pl
    }

    fun khiNhap(store: SosStorage, dev: String, conv: String, st: State, next: String, now: Double): Boolean {
        // Saves the text from before the edit, and only if it is not already stored (compared
        // trimmed). prev is updated either way.
        val shouldSave = matLon(st.prev, next) && !khop(store, dev, conv, st.prev)
        val saved = if (shouldSave) chup(store, dev, conv, st.prev, now) else false
        st.prev = next
        return saved
    }

    /**
     * Deletes and commits the history, then returns the sent text now held in skip.
     */
    fun khiGui(store: SosStorage, dev: String, conv: String, st: State, taValue: String): String {
        xoa(store, dev, conv)
        st.skip = taValue
        st.prev = ""
        return st.skip
    }

    fun sauGui(st: State, daGui: String, taValue: String) {
        if (taValue == daGui && taValue.trim().isNotEmpty()) st.skip = ""
        st.prev = taValue
    }

    /**
     * Formats epoch milliseconds as HH:mm:ss in the device time zone, with fractions truncated.
     * Locale.US keeps ASCII digits.
     */
    fun gio(ms: Double): String {
        val c = Calendar.getInstance().apply { timeInMillis = ms.toLong() }
        return "%02d:%02d:%02d".format(Locale.US, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
    }
}
