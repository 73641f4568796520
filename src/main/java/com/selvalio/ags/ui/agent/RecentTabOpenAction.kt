package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

// Nhấn vào một mục trong tab Gần đây: báo nhấn rồi mở cuộc trò chuyện.
internal class RecentTabOpenAction(
	private val tap: () -> Unit,
	private val onOpen: (RecentChat) -> Unit,
	private val r: RecentChat,
) : () -> Unit {
	override fun invoke() {
		// tap runs first, so it has already run even if onOpen throws.
		tap()
		onOpen(r)
	}
}
