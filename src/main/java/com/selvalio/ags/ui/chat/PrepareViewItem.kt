package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.net.UIQueueSync

/**
 * Resolves a view into a ViewItem via UIQueueSync.prepare.
 */
internal suspend fun prepareViewItem(
    ctx: Context, session: AGSSession,
    target: ConvTarget, path: String,
    conversation: AGSConversation,
    goto: String
): ViewItem = UIQueueSync.prepare(
    ctx = ctx, session = session, t = target, path = path,
    conv = conversation.id.toString(),
    goto = goto,
)
