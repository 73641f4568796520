package com.selvalio.ags.ui.agent

/** Snapshot kênh Code: task + tập hội thoại bị ẩn + cờ ok. */
data class AgsCodeState(
    val tasks: List<AgsCodeTask> = emptyList(),
    val anConv: Set<Int> = emptySet(),      // hội thoại bị ẩn
    val ok: Boolean = false,         // có dữ liệu hợp lệ hay chưa
    /** Rev tổng của server. */
    val revTong: Int? = null,
)
