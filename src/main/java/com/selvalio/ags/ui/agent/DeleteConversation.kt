/*
 * Asks the host client to delete a conversation, passing only its id.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.net.HostClient

internal suspend fun deleteConversation(client: HostClient, c: AGSConversation) {
    client.deleteConv(c.id)
}
