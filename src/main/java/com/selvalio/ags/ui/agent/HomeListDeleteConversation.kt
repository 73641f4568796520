/*
 * Deletes one conversation, first on the host unless in mock mode, then from the project's list in
 * `convs` and from the recent-chats store. It then shows a toast and calls `onCurrentDeleted` if
 * that chat was the open one.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteConversation(
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    project: AGSProject,
    recentStore: RecentChatsStore,
    pendingDelete: AGSConversation,
    client: HostClient,
    context: Context,
    currentConvId: Int?,
    onCurrentDeleted: () -> Unit
) {
    try {
        // The host call runs first on the IO dispatcher, so if it throws, no local state changes
        // and the catch shows the error message instead.
        if (!mockMode) withContext(Dispatchers.IO) { client.deleteConv(pendingDelete.id) }
        // If the project has no entry, it counts as an empty list, and an empty list is written
        // back.
        convs[project.id] = (convs[project.id] ?: emptyList()).filterNot { it.id == pendingDelete.id }
        recentStore.remove(pendingDelete.id, client.cacheKey)
        toast(context, "Đã xoá cuộc chat")
        if (pendingDelete.id == currentConvId) { onCurrentDeleted() }
    } catch (e: Throwable) { toast(context, "Không xoá được: ${e.message}") }
}
