/*
 * Builds a HostClient from the context, session and target and calls renameConv with the
 * conversation's id and the new name.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

fun renameConversation(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    newName: String
) {
    // A new HostClient is created on each call, and whatever renameConv returns is discarded.
    HostClient(ctx, session, target).renameConv(conversation.id, newName)
}
