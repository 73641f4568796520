/*
 * Passes the current conversation's id to UIQueueSync to sync its views.
 */
package com.selvalio.ags.ui.chat

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.UIQueueSync

/**
 * Sync the conversation's views.
 */
private fun syncViews(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    conv: AGSConversation?,
) {
    // Needs a non-null conversation; a null one throws here, uncaught.
    UIQueueSync.syncViews(ctx, session, target, conv!!.id)
}
