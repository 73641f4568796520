/*
 * Collects a flow of pairs and removes each emitted conversation from the recent-chats store.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChatsStore
import kotlinx.coroutines.flow.FlowCollector

internal class RecentChatsCollector<T>(private val recentStore: RecentChatsStore) : FlowCollector<Pair<Int, String>> {
    override suspend fun emit(value: Pair<Int, String>) {
        // The id comes first and the key second, matching the argument order of `remove`.
        val (cid, key) = value
        recentStore.remove(cid, key)
    }
}
