package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

// Bỏ một mục khỏi danh sách gần đây.
internal class RemoveRecentAction(
	private val onRemove: (RecentChat) -> Unit,
	private val r: RecentChat,
) : () -> Unit {
	override fun invoke() {
		// The captured r is passed on, and the callback performs the actual removal.
		onRemove(r)
	}
}
