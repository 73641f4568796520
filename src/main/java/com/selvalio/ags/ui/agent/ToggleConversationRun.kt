/*
 * Starts or stops one conversation on the target host through a HostClient built fresh for each
 * call.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

suspend fun toggleConversationRun(
    context: Context,
    session: AGSSession,
    target: ConvTarget,
    wasRunning: Boolean,
    conversation: AGSConversation,
) {
    val client = HostClient(context, session, target)
    // The previous state picks the call: true sends stopConv and false sends startConv, each with
    // the conversation's id.
    if (wasRunning) client.stopConv(conversation.id) else client.startConv(conversation.id)
}
