package com.selvalio.ags.ui.agent

/**
 * Seed một dòng [HangChon] cố định (máy "Lab", hội thoại chọn sẵn) để dùng thay
 * dữ liệu thật; [xoa] bỏ dòng seed.
 */
object AgsChonChatAgentLab {
    var ds: List<HangChon>? = null

    fun mau(
        may: String = "lab-may",
        conv: Int = 42,
        title: String = "Claude lab",
        agent: String = "claude",
    ) {
        // Each call replaces any earlier seed, so the list holds exactly one row.
        ds = listOf(
            HangChon(may, "Lab", conv, title, agent, true, "Demo")
        )
    }

    fun xoa() {
        ds = null
    }
}
