package com.selvalio.ags.chat

/**
 * Banner kết quả của slash command, nhận qua envelope `type:"slash"`.
 */
data class SlashBanner(
    val cmd: String,
    val tone: String,   // "done" | "pending" | "error"
    val text: String,   // ≤200 char
)
