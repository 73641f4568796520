/*
 * Opens the gear menu for one recent chat when invoked as a plain callback, with pin-toggle and
 * remove entries that pass that same chat back to the caller's handlers.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.ui.gear.GearCenter
import com.selvalio.ags.ui.gear.GearExtra
import com.selvalio.ags.ui.gear.GearItem

class RecentChatGearOpener(
    private val r: RecentChat,
    private val fallbackTarget: ConvTarget,
    private val pinnedIds: Set<Int>,
    private val pinDevices: Map<Int, String>,
    private val onTogglePin: (RecentChat) -> Unit,
    private val onRemove: (RecentChat) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // A chat with no target of its own uses fallbackTarget. The pin label flips according to
        // isPinnedRow, which is checked against both pinnedIds and pinDevices.
        GearCenter.open(
            GearItem.Conv(r.convId, r.title, r.agentId, r.projectId, r.target ?: fallbackTarget,
                listOf(
                    GearExtra(if (isPinnedRow(pinnedIds, pinDevices, r)) "Bỏ ghim" else "Ghim lên đầu", action = { onTogglePin(r) }),
                    GearExtra("Bỏ khỏi Gần đây",
                        destructive = true, action = { onRemove(r) }),
                ),
            ),
        )
    }
}
