package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renames the chat on the host (skipped in mock mode), then hands the new title back via
 *  `onRenamed`, or surfaces a failure toast. */
internal suspend fun renameChatConversation(mockMode: Boolean, ctx: Context, session: AGSSession, target: ConvTarget, conversation: AGSConversation, t: String, onRenamed: (String) -> Unit, toast: MutableState<String?>) {
    // In mock mode the block does nothing and still succeeds, so onRenamed applies the title
    // locally. Any exception from the host call becomes a toast with its message instead.
    runCatching { if (!mockMode) withContext(Dispatchers.IO) { HostClient(ctx, session, target).renameConv(conversation.id, t) } }
        .onSuccess { onRenamed(t) }.onFailure { toast.value = "Không đổi được tên: ${it.message}" }
}
