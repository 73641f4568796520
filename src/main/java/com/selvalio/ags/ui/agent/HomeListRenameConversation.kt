/*
 * Renames a conversation on the host, skipping that call in mock mode. It then swaps in the new
 * title in the project's list and calls `tap`. Any failure shows a toast instead.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameConversation(
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    project: AGSProject,
    tap: () -> Unit,
    client: HostClient,
    conversation: AGSConversation,
    newName: String,
    context: Context,
    renameTarget: MutableState<Pair<AGSProject, AGSConversation>?>
) {
    try {
        // If this throws, the list keeps the old title and `tap` is not called.
        if (!mockMode) withContext(Dispatchers.IO) { client.renameConv(conversation.id, newName) }
        convs[project.id] = (convs[project.id] ?: emptyList()).map {
            if (it.id == conversation.id) it.copy(title = newName) else it
        }
        tap()
    } catch (e: Throwable) { toast(context, "Không đổi được tên: ${e.message}") }
    // This sits outside the try, so the rename target is cleared after both success and failure.
    renameTarget.value = null
}
