/*
 * Holds one prompt-history entry and derives a millisecond timestamp from its text time field.
 */
package com.selvalio.ags.ui.chat

/** Một mục trong lịch sử prompt. */
data class PromptRecord(
    val id: Int,
    val projectId: Int?,
    val conversationId: Int?,
    val agentId: String?,
    val prompt: String,
    val at: String?,
    val source: String?,
    val isFav: Boolean,
) {
    /**
     * Parsed again on every read and never cached.
     */
    val atMs: Long? get() = PromptHistoryLogic.parseIso(at)
}
