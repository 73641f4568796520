/*
 * Syncs the conversation's views for the target through UIQueueSync, and opens the viewer by
 * setting its flag only when that sync returns true.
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

/** Đồng bộ views lên rồi bật viewer. ------------ */
private suspend fun syncAndShowViewer(
  ctx: Context,
  session: AGSSession,
  target: ConvTarget,
  conversation: AGSConversation,
  showViewer: MutableState<Boolean>,
) {
  UIQueueSync.syncViews(ctx, session, target, conversation.id).let {
    // The flag is written on the main dispatcher, whatever dispatcher the sync ran on; a false
    // result leaves the viewer hidden.
    if (it) withContext(Dispatchers.Main) { showViewer.value = true }
  }
}
