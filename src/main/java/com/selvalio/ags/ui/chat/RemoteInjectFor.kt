/*
 * Builds a host client for the session and target and returns its remote-inject result for the
 * conversation, which may be null.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

suspend fun remoteInjectFor(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation
): HostClient.Remote? {
    return HostClient(ctx, session, target).remoteInject(conversation.id)
}
