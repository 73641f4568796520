/*
 * Per-conversation handler bound to one project and target: when a conversation in the list is
 * chosen, it passes that conversation to openConv with the captured project, target, recent-chat
 * store and client.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.net.HostClient

internal class OpenConvFromList(
    private val p: AGSProject,
    private val target: ConvTarget,
    private val recentStore: RecentChatsStore,
    private val client: HostClient,
    private val onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
) : (AGSConversation) -> Unit {
    override fun invoke(c: AGSConversation) {
            openConv(onOpenChat, recentStore, client, p, c, target)
    }
}
