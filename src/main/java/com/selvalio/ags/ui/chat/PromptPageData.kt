/*
 * Holds one parsed history page with its counts and paging cursor.
 */
package com.selvalio.ags.ui.chat

data class PromptPageData(
    val prompts: List<PromptRecord>,
    val count: Int?,
    val matchCount: Int?,
    val favCount: Int?,
    val hasMore: Boolean?,
    val nextBeforeId: Long,
)
