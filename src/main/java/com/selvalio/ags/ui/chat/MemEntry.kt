package com.selvalio.ags.ui.chat

/** Một câu trong kho bộ nhớ. */
data class MemEntry(
    val id: String,
    val prompt: String?,
    val answer: String?,
    val created: Double?,
)
