package com.selvalio.ags.ui.chat

import kotlin.text.Regex

/**
 * Bắt URL trong 1 từ của terminal. Không có liên kết → trả null.
 *
 * PURE (Kotlin thuần) — KHÔNG chạm Android.
 */
object TerminalLink {
    /**
     * The match stops at whitespace, angle brackets, quotes and backticks.
     */
    private val re = Regex("""https?://[^\s<>"'`]+""")

    /**
     * URL trong [word] (đã cắt theo khoảng trắng), hoặc null nếu không có.
     * `https?://` BẮT BUỘC có '://' sau scheme.
     * Bỏ dấu câu ở đuôi khớp (`.` `,` `)` `]` …); kết quả dài ≤ 8 ký tự → null.
     */
    fun extract(word: String?): String? {
        if (word == null) return null
        val raw = re.find(word)?.value ?: return null
        // Only trailing characters are trimmed; the same characters inside the URL are kept.
        val t = raw.trimEnd { it == '.' || it == ',' || it == ';' || it == ':' || it == ')' || it == ']' || it == '}' || it == '!' || it == '?' }
        return if (t.length > 8) t else null
    }
}
