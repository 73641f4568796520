package com.selvalio.ags.chat

import org.json.JSONObject

/** Logic THUẦN của banner slash.
 * Parse envelope `type:"slash"` với `v=1`; thiếu banner/text → null.
 *   - tone ngoài {done, pending, error} → `error`.
 *   - `text` cắt còn ≤ 200 char.
 *   - `meta.kind` không rỗng → trả kèm, ngược lại null. */
object SlashBannerLogic {
    val TONES = setOf("done", "pending", "error")
    const val TEXT_MAX = 200
    const val TTL_DONE_MS = 8_000L
    const val TTL_OTHER_MS = 16_000L

    /** TTL theo tone: done 8s, còn lại 16s. */
    fun ttlMs(tone: String): Long = if (tone == "done") TTL_DONE_MS else TTL_OTHER_MS

    /** Sai `type`, `v` ≠1, thiếu banner hoặc text trống → null. */
    fun parse(o: JSONObject): Pair<SlashBanner, String?>? {
        if (o.optString("type") != "slash") return null
        // A missing v reads as -1 and is rejected.
        if (o.optInt("v", -1) != 1) return null
        val bn = o.optJSONObject("banner") ?: return null
        // Whitespace-only text is rejected, and truncation to TEXT_MAX happens after this check.
        val text = bn.optString("text").takeIf { it.isNotBlank() } ?: return null
        // A missing tone reads as "" and so becomes "error".
        val tone = bn.optString("tone").let { if (it in TONES) it else "error" }
        val cmd = o.optString("cmd")
        // A missing meta or kind gives null, while a missing cmd defaults to "".
        val kfKind = o.optJSONObject("meta")?.optString("kind")?.takeIf { it.isNotEmpty() }
        return SlashBanner(cmd, tone, text.take(TEXT_MAX)) to kfKind
    }
}
