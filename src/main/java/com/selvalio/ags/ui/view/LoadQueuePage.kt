/*
 * Loads a queue page for a conversation, passing a limit of 20 to the client.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.UIQueuePage
import com.selvalio.ags.net.UIQueueClient

/**
 * A null conv or any thrown failure yields null.
 */
suspend fun loadQueuePage(
    ctx: Context,
    session: AGSSession,
    conv: Int?,
): UIQueuePage? = runCatching { UIQueueClient.load(ctx, session, conv ?: return null, limit = 20) }.getOrNull()
