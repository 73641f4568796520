package com.selvalio.ags.ui.agent

/**
 * Một hội thoại trên một máy — App Home hiện thành hàng.
 */
data class HangChon(
    val may: String,
    val mayTen: String,
    val conv: Int,
    val title: String,
    val agentId: String,
    val dangChay: Boolean,
    val project: String,
)
