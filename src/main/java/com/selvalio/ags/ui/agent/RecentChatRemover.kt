/*
 * A flow collector that passes both values of each emitted pair, in order, to
 * RecentChatsStore.remove.
 */
package com.selvalio.ags.ui.agent

import com.selvalio.ags.data.RecentChatsStore
import kotlinx.coroutines.flow.FlowCollector

internal class RecentChatRemover<T>(private val recentStore: RecentChatsStore) : FlowCollector<Pair<Int, String>> {
    override suspend fun emit(pair: Pair<Int, String>) { recentStore.remove(pair.first, pair.second) }
}
