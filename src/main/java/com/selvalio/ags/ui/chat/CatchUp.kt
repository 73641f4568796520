package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.UIQueueSync

/** Catches this conversation up through UIQueueSync and returns its result. */
internal fun catchUp(ctx: Context, session: AGSSession, target: ConvTarget, conversation: AGSConversation): Boolean = UIQueueSync.catchUp(ctx, session, target, conversation.id)
