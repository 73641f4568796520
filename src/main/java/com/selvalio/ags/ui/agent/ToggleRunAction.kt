package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChat

// Bật/tắt chạy một mục gần đây; trạng thái chưa biết (null) coi như đang dừng.
internal class ToggleRunAction(
	private val onToggleRun: (RecentChat, Boolean) -> Unit,
	private val r: RecentChat,
	private val run: Boolean?,
) : () -> Unit {
	override fun invoke() {
		// run == true turns the nullable value into a plain Boolean, and only an explicit true
		// passes true.
		onToggleRun(r, run == true)
	}
}
