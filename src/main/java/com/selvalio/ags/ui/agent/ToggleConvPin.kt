package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.RecentChatsStore

/** Pin / unpin a conversation. */
private suspend fun toggleConvPin(
    store: RecentChatsStore,
    session: AGSSession,
    conv: AGSConversation,
    mockMode: Boolean,
    context: Context,
) = store.togglePinServer(session, conv.id, mockMode) { msg -> context.toast(msg) }
