/*
 * Opens GearCenter on tab 1 for this conversation with its id, title, agent, project and target,
 * then sets showGear to false.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.gear.GearCenter
import com.selvalio.ags.ui.gear.GearItem

fun openGearForConversation(
    conversation: AGSConversation, projectId: Int?, target: ConvTarget,
    showGear: MutableState<Boolean>,
) {
    GearCenter.open(GearItem.Conv(conversation.id, conversation.title, conversation.agentID, projectId, target, tab = 1))
    showGear.value = false
}
