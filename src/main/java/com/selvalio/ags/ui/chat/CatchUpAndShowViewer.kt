/*
 * Runs a queue catch-up for the conversation and shows the viewer only when catchUp returns true.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.UIQueueSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun catchUpAndShowViewer(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    showViewer: MutableState<Boolean>
) {
    if (UIQueueSync.catchUp(ctx, session, target, conversation.id)) {
        // Compose state is written on the main dispatcher, because this suspend function may
        // resume on another thread.
        withContext(Dispatchers.Main) { showViewer.value = true }
    }
}
