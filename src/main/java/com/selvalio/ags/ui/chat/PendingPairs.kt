package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.net.UIQueueSync

/** Pending pairs for this conversation, as reported by UIQueueSync. */
internal fun pendingPairs(ctx: Context, session: AGSSession, target: ConvTarget, conversation: AGSConversation): List<ViewItem> = UIQueueSync.pendingPairs(ctx, session, target, conversation.id).orEmpty()
