/*
 * Marks one queue path seen for a conversation.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.UIQueueClient

suspend fun markQueueSeen(ctx: Context, session: AGSSession, conv: String, path: String) {
    // Failures are not caught here; they propagate to the caller.
    UIQueueClient.markSeen(ctx, session, conv, path)
}
