package com.selvalio.ags.ui.chat

/**
 * Văn-bản chèn khi chọn dòng gợi ý — tag `{{ Conv @id (label) }}` kèm một khoảng-trắng phía sau.
 */
object MentionTag {
    fun insert(id: Int, label: String): String = "{{ Conv @$id ($label) }} "

    /** chú-thích khi không có phiên nào để gợi ý; có [failNote] thì dùng nó. */
    fun emptyNote(failNote: String?): String = failNote ?: "Không có cuộc chat nào đang chạy"
}
