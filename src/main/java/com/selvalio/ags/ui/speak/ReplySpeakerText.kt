package com.selvalio.ags.ui.speak

/** ReplySpeaker — text cleanup helpers */
object ReplySpeakerText {
    /** Strips markdown, code and links so the text reads well aloud. */
    fun readable(raw: String): String {
        var t = raw
        // Code fence
        t = t.replace(Regex("(?s)```.*?```"), " (có đoạn mã) ")
        // Fences are replaced first. Otherwise this pattern would pair fence backticks and strip
        // parts of the block.
        t = t.replace(Regex("`[^`]*`"), "")
        // URL
        t = t.replace(Regex("https?://\\S+"), " (đường liên kết) ")
        // MD marks
        t = t.replace(Regex("[*_#>|`]"), " ")
        t = t.replace(Regex("[\\u2500-\\u257F\\u2580-\\u259F]"), " ") // bảng viền
        t = t.replace(Regex("[ \\t]+"), " ")
        t = t.replace(Regex("\n{2,}"), "\n")
        t = t.trim()
        // Example: 1500 chars become 1200, then are cut before the last . ! ? or newline, and "…"
        // is appended.
        if (t.length > 1200) t = t.take(1200).let { s ->
            val cut = s.lastIndexOfAny(charArrayOf('.', '!', '?', '\n'))
            (if (cut > 0) s.take(cut) else s) + "…"
        }
        return t
    }

    /**
     * Chunk by . ? ! \n … — a chunk shorter than 20 chars is joined with the next one.
     */
    fun sentences(text: String): List<String> {
        val parts = ArrayList<String>()
        val buf = StringBuilder()
        for (ch in text) {
            buf.append(ch)
            if (ch == '.' || ch == '!' || ch == '?' || ch == '\n' || ch == '…') {
                val s = buf.toString().trim()
                // Example: "Hi." is too short, so it stays buffered and joins the next sentence.
                // The tail is kept at any length.
                if (s.length >= 20) {
                    parts.add(s)
                    buf.setLength(0)
                }
            }
        }
        val tail = buf.toString().trim()
        if (tail.isNotEmpty()) parts.add(tail)
        return parts
    }
}
