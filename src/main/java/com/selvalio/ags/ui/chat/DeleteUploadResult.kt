package com.selvalio.ags.ui.chat

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/** Xoá 1 upload khỏi host. Trả [Result] thay vì ném lỗi để caller tự quyết định xử lý. */
suspend fun deleteUploadResult(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    up: String
): Result<Unit> = runCatching {
    // A new HostClient is built on each call; any exception, including one from building the
    // client, becomes a failed Result.
    HostClient(ctx, session, target).deleteUpload(conversation.id, up)
}
