package com.selvalio.ags.ui.chat

/** Truy vấn @mention đang mở ở cuối văn bản (không có khoảng trắng giữa chừng). */
object MentionQuery {
    data class Q(val at: Int, val query: String)

    private val mentionRegex = Regex("""(^|\s)@[^\s@]*$""")

    fun parse(text: String): Q? {
        val m = mentionRegex.find(text) ?: return null
        val at = text.indexOf('@', m.range.first)
        return Q(at, text.substring(at + 1))
    }
}
