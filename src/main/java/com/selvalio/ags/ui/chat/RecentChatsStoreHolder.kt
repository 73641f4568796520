/*
 * Reads the current recent-chat list from a freshly built store.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.RecentChatsStore

internal object RecentChatsStoreHolder {
    /**
     * Each call constructs a new store before reading its items value.
     */
    fun items(ctx: Context): List<RecentChat> = RecentChatsStore(ctx).items.value
}
