package com.selvalio.ags.ui.chat

object AttachChipDisplay {
    /** Chú thích chip (đường dẫn cắt giữa ở 26 ký tự). Pure, test được. */
    fun subtitle(state: String, path: String?, dangDoc: Boolean): String {
        if (state == "uploading") return if (dangDoc) "Đang đọc hình…" else "Đang tải lên…"
        if (state == "failed") return "Tải lên lỗi"
        return path?.takeIf { it.isNotBlank() }?.let { middleEllipsis(it, 26) } ?: "Bấm để xem"
    }

    /** Cắt GIỮA khi dài quá maxChars (và maxChars >= 5): đầu + "…" + cuối, tổng maxChars ký tự. */
    fun middleEllipsis(s: String, maxChars: Int = 26): String {
        if (s.length <= maxChars || maxChars < 5) return s
        // For maxChars 26, head is 12 and tail is 13, plus "…", giving 26 characters. Below 5, the
        // string is returned uncut.
        val head = (maxChars - 1) / 2
        val tail = maxChars - 1 - head
        return s.take(head) + "…" + s.takeLast(tail)
    }
}
