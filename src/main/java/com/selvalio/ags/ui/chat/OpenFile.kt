/*
 * Opens a conversation file in the viewer. Outside mock mode it prepares the item on the IO
 * dispatcher and passes it to ViewerCenter. It then shows the viewer, or on any failure a toast
 * with the failure's message.
 */
package com.selvalio.ags.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget

import com.selvalio.ags.data.ViewerCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun openFile(
    mockMode: Boolean,
    ctx: Context,
    session: AGSSession,
    target: ConvTarget?,
    conv: AGSConversation?,
    path: String,
    showViewer: MutableState<Boolean>,
    toast: MutableState<String?>,
) {
    val failure = try {
        // A null target or conversation throws here, so it also ends in the toast.
        if (!mockMode) ViewerCenter.open(withContext(Dispatchers.IO) { prepareViewItem(ctx, session, target!!, path, conv!!, "") })
        null
    } catch (e: Throwable) { e }
    if (failure == null) showViewer.value = true
    if (failure != null) toast.value = "Không mở được tệp: ${failure.message}"
}
