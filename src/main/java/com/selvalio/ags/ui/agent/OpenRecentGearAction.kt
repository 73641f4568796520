package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.ui.gear.GearCenter
import com.selvalio.ags.ui.gear.GearExtra
import com.selvalio.ags.ui.gear.GearItem

// Mở menu bánh răng cho một mục gần đây, kèm các thao tác ghim và bỏ khỏi danh sách.
internal class OpenRecentGearAction(
	private val r: RecentChat,
	private val fallbackTarget: ConvTarget,
	private val pinned: Set<String>,
	private val onTogglePin: (RecentChat) -> Unit,
	private val onRemove: (RecentChat) -> Unit,
) : () -> Unit {
	override fun invoke() {
		// A null r.target falls back to fallbackTarget. The pin label is chosen at invoke from the
		// pinned set captured at construction, so later pin changes may not show.
		GearCenter.open(
			GearItem.Conv(
				r.convId, r.title, r.agentId,
				r.projectId, r.target ?: fallbackTarget,
				listOf(
					GearExtra(if (r.key in pinned) "Bỏ ghim" else "Ghim lên đầu", action = PinToggleAction(onTogglePin, r)),
					GearExtra("Bỏ khỏi Gần đây", destructive = true, action = RemoveRecentAction(onRemove, r)),
				),
			),
		)
	}
}
