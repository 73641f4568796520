package com.selvalio.ags.ui.agent

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.RecentChatsStore

/** Reloads the pinned chats for the session. */
internal suspend fun reloadPins(store: RecentChatsStore, session: AGSSession) {
    // Failures from loadPins propagate to the caller; nothing is caught here.
    store.loadPins(session, true)
}
