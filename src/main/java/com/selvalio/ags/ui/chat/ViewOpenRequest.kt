/*
 * Asks the host, through a new HostClient, to open path in the conversation and returns its string
 * reply. Exceptions reach the caller, and OpenViewerAction runs this on the IO dispatcher.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget

internal class ViewOpenRequest(
    private val ctx: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
    private val conversation: AGSConversation,
    private val path: String
) {
    fun run(): String {
        return com.selvalio.ags.net.HostClient(ctx, session, target).viewOpen(conversation.id, path)
    }
}
