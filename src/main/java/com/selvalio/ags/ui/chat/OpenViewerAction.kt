/*
 * Opens the file viewer for a path in a conversation. Outside mock mode, it first sends a
 * view-open request to the host on the IO dispatcher and then sets showViewer. Any error instead
 * posts a toast with the exception message.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OpenViewerAction(
    private val mockMode: Boolean,
    private val ctx: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
    private val conversation: AGSConversation,
    private val path: String,
    private val showViewer: MutableState<Boolean>,
    private val toast: MutableState<String?>
) {
    suspend fun run() {
        try {
            // In mock mode the viewer opens without asking the host.
            if (!mockMode) withContext(Dispatchers.IO) {
                ViewOpenRequest(ctx, session, target, conversation, path).run()
            }
            // Reached only after the request returns without throwing, so a failed open never
            // shows the viewer.
            showViewer.value = true
        } catch (e: Throwable) {
            toast.value = "Không mở được tệp: ${e.message}"
        }
    }
}
