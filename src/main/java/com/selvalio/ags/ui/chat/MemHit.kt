package com.selvalio.ags.ui.chat

/**
 * Một đoạn tìm thấy trong bộ nhớ: nguồn, topic, đoạn trích và id của câu/topic (nếu có).
 */
data class MemHit(
    val nguon: String?,
    val topic: String?,
    val doan: String?,
    val entryId: String?,
    val topicId: String?,
) {
    // Khoá ghép từ entryId, topicId và 24 ký tự đầu của đoạn.
    val key get() = "${entryId ?: ""}${topicId ?: ""}${doan?.take(24) ?: ""}"
}
