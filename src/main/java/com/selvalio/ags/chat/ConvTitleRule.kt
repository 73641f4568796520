package com.selvalio.ags.chat

/**
 * Quy tắc mã ID lịch sử trò chuyện và tên trình bày hội thoại.
 *
 * Thuần Kotlin để kiểm thử đơn vị không cần Android.
 */
object ConvTitleRule {

    // ký tự ẩn bị lọc khỏi tên hội thoại
    private val invisibles = setOf(
        '\u00A0',   // nbsp
        '\u200B',   // zero-width space
        '\u200C',   // zero-width non-joiner
        '\u200D',   // zero-width joiner
        '\uFEFF',   // BOM
    )

    /** CHỈ nguyên dương là ID; 0 = không có = 'trò chuyện thường'. */
    fun validId(n: Long?): Long? = if ((n ?: 0L) > 0L) n else null

    /** Lấy id từ vài dạng (Int/Long/Double/String) rồi kiểm tra hợp lệ. */
    fun parseId(any: Any?): Long? = when (any) {
        is Int -> validId(any.toLong())
        is Long -> validId(any)
        is Double -> if (any == kotlin.math.round(any) && any < 1e15) validId(any.toLong()) else null
        is String -> if (any.isNotEmpty() && any.all { it in '0'..'9' }) any.toLongOrNull()?.let { validId(it) } else null
        else -> null
    }

    /** Tên sạch ký tự ẩn + trim. */
    fun clean(t: String?): String = (t ?: "").filterNot { it in invisibles }.trim()

    /** Tên đã chứa số MÃ như SỐ LẺ (không dính chữ/số) hay chưa. */
    fun containsId(title: String, id: Long): Boolean {
        val needle = id.toString()
        var i = title.indexOf(needle)
        while (i >= 0) {
            val before = if (i == 0) null else title[i - 1]
            val after = title.getOrNull(i + needle.length)
            // Example: id 12 counts in "Chat #12" but not in "A12" or "123".
            val leftOk = before == null || !before.isLetterOrDigit()
            val rightOk = after == null || !after.isLetterOrDigit()
            if (leftOk && rightOk) return true
            // The search resumes one character past the last hit, so overlapping hits are still
            // checked, for example id 11 inside "111".
            i = title.indexOf(needle, i + 1)
        }
        return false
    }

    /**
     * Tên TRÌNH BÀY: thêm hậu tố `(#id)` khi có ID hợp lệ mà tên chưa chứa số đó;
     * hội thoại thường giữ tên sạch.
     */
    fun display(title: String?, convId: Long?, @Suppress("UNUSED_PARAMETER") engine: String?): String {
        // The placeholder is applied before the id check, so an unnamed conversation still gets
        // the id suffix.
        val ten = clean(title).ifEmpty { "Chưa đặt tên" }
        val id = validId(convId)
        val dinh = id != null && containsId(ten, id)
        // Example: title "Chat" with id 42 becomes "Chat (#42)"; "Chat 42" is left as is.
        return if (id != null && !dinh) "$ten (#$id)" else ten
    }
}
