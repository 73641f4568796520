/*
 * Asks the host for a remote-inject result for one conversation, building a new HostClient from
 * the session and target on each call.
 */
package com.selvalio.ags.ui.chat

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.CoroutineScope

internal class RemoteInject(private val ctx: Context, private val session: AGSSession, private val target: ConvTarget, private val conversation: AGSConversation) :
    suspend (CoroutineScope) -> HostClient.Remote {
    override suspend fun invoke(launchScope: CoroutineScope): HostClient.Remote {
        // Nothing here catches failures; they reach whoever runs this lambda.
        return HostClient(ctx, session, target).remoteInject(conversation.id)
    }
}
