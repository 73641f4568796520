package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.UIQueueSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Catches up the UI queue for the conversation and shows the viewer when that succeeds. */
suspend fun catchUpQueue(
    ctx: Context, session: AGSSession, target: ConvTarget,
    conversation: AGSConversation, showViewer: MutableState<Boolean>,
) {
    // If catch-up fails, the viewer is left as it is.
    val ok = UIQueueSync.catchUp(ctx, session, target, conversation.id)
    // The viewer state is written on the main thread.
    if (ok) withContext(Dispatchers.Main) { showViewerOnMain(showViewer) }
}
