/*
 * Deletes a conversation on the host unless mockMode is set. It then drops the conversation from
 * the project's cached list and from the recent-chats store, shows a toast, and calls
 * onCurrentDeleted if it was the open conversation.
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

internal suspend fun deleteConversationSuspend(
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    project: AGSProject,
    recentStore: RecentChatsStore,
    conversation: AGSConversation,
    client: HostClient,
    context: Context,
    currentConvId: Int?,
    onCurrentDeleted: () -> Unit,
) {
    // Any exception is caught and shown as a toast, and later steps are skipped, so a failed
    // remote delete leaves local state unchanged.
    runCatching {
        if (!mockMode) withContext(Dispatchers.IO) { deleteConversation(client, conversation) }
        // If ids are [1,2,3], deleting 2 stores [1,3]; a project with no entry gets an empty list.
        convs[project.id] = convs[project.id].orEmpty().filter { it.id != conversation.id }
        recentStore.remove(conversation.id, client.cacheKey)
        context.toast("Đã xoá cuộc chat")
        if (currentConvId != null && conversation.id == currentConvId) onCurrentDeleted()
    }.onFailure { context.toast("Không xoá được: ${it.message}") }
}
