/*
 * Thin wrapper that passes the conversation's id, with the context, session and target, to
 * UIQueueSync.catchUp and returns its Boolean result unchanged.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.UIQueueSync

fun catchUpConversation(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation
): Boolean = UIQueueSync.catchUp(ctx, session, target, conversation.id)
