package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/** Xoá 1 tệp đã tải lên host của cuộc trò chuyện. */
fun deleteAttachmentUpload(
    context: Context,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    upName: String,
) {
    // The client is built fresh for each call from the given session and target.
    HostClient(context, session, target).deleteUpload(conversation.id, upName)
}
