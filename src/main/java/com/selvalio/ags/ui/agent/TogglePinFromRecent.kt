package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.RecentChatsStore

/** Pin / unpin a recent chat row; messages are shown as toasts. */
internal suspend fun togglePinFromRecent(
    store: RecentChatsStore,
    session: AGSSession,
    chat: RecentChat,
    mockMode: Boolean,
    context: Context,
) = store.togglePinServer(session, chat.convId, mockMode) { msg -> context.toast(msg) }
