package com.selvalio.ags.ui.chat

/** Quyết định trạng thái panel sổ gửi — hàm thuần. Các case theo THỨ TỰ ƯU TIÊN —
 *  đảo thứ tự = đổi nội dung câu nhắn (case dưới TỰ CHẾT vì case trên bắt trước). */
object SosSentLogic {
    const val LOADING = "Đang tải…"
    const val OFFLINE = "Không tải được tin đã gửi (offline?). Nháp vẫn dùng được."
    const val EMPTY = "Chưa gửi prompt nào."
    const val NO_MATCH = "Không có mục nào khớp."
    const val HEADER = "Đã gửi gần nhất (mọi chat, mọi máy)"

    /** null = panel hiện sổ thật (header + danh sách). */
    fun status(loaded: Boolean, error: Boolean, allEmpty: Boolean, filteredEmpty: Boolean): String? = when {
        // Order matters. A failed load must show OFFLINE, not EMPTY, and NO_MATCH only applies
        // once some messages exist.
        !loaded -> LOADING
        error -> OFFLINE
        allEmpty -> EMPTY
        filteredEmpty -> NO_MATCH
        else -> null
    }

    /**
     * A null id gives no label.
     */
    fun chatLabel(conversationId: Int?): String? = conversationId?.let { "chat #$it" }
}
