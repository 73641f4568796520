package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

// Ghim hoặc bỏ ghim một mục gần đây.
internal class PinToggleAction(
	private val onTogglePin: (RecentChat) -> Unit,
	private val r: RecentChat,
) : () -> Unit {
	override fun invoke() {
		// The callback decides between pin and unpin, and this action only supplies r.
		onTogglePin(r)
	}
}
