/*
 * Passes the conversation id and new name to HostClient.renameConv; any exception reaches the
 * caller.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.net.HostClient

internal suspend fun renameConversationRemote(
    client: HostClient,
    conversation: AGSConversation,
    newName: String,
) {
    client.renameConv(conversation.id, newName)
}
