/*
 * Asks the host to delete one upload, named by up, from the conversation, with any failure
 * ignored.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

internal class DeleteUploadTask(
    private val ctx: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
    private val conversation: AGSConversation,
    private val up: String
) {
    fun run() {
        // runCatching swallows every exception, so a failed delete leaves no trace and the caller
        // learns nothing.
        runCatching { HostClient(ctx, session, target).deleteUpload(conversation.id, up) }
    }
}
