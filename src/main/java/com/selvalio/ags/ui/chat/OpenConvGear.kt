package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.gear.GearCenter
import com.selvalio.ags.ui.gear.GearItem

fun openConvGear(
    conversation: AGSConversation,
    projectId: Int?,
    target: ConvTarget,
    showGear: MutableState<Boolean>
) {
    // The tab is fixed at 1, so this entry point always opens on that tab.
    GearCenter.open(
        GearItem.Conv(conversation.id, conversation.title, conversation.agentID, projectId, target, tab = 1)
    )
    // The gear flag is cleared after GearCenter.open is called.
    showGear.value = false
}
