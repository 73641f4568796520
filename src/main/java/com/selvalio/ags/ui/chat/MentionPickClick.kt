package com.selvalio.ags.ui.chat

/** Chạm vào một gợi ý @ → gọi onPick với hàng đó. */
private class MentionPickClick(
    private val onPick: (MentionRow) -> Unit,
    private val row: MentionRow
) : () -> Unit {
    /**
     * Binds one row, so each suggestion passes its own row.
     */
    override fun invoke() = onPick(row)
}
