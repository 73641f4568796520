/*
 * Renames a conversation on the host unless mockMode is set, then updates its title in the
 * project's cached list and calls tap. A failure shows a toast instead.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameConversationJob(
    mockMode: Boolean,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    project: AGSProject,
    tap: () -> Unit,
    client: HostClient,
    conversation: AGSConversation,
    newName: String,
    context: Context,
    renameTarget: MutableState<Pair<AGSProject, AGSConversation>?>,
) {
    runCatching {
        if (!mockMode) withContext(Dispatchers.IO) { renameConversationRemote(client, conversation, newName) }
        // With ids [4,7], renaming 7 gives a new list where only id 7 becomes a copy with newName;
        // a missing project entry yields an empty list.
        convs[project.id] = convs[project.id].orEmpty().map {
            if (it.id == conversation.id) it.copy(title = newName) else it
        }
        tap()
    }.onFailure { context.toast("Không đổi được tên: ${it.message}") }
    // This line sits outside runCatching, so the target is cleared after both success and failure.
    renameTarget.value = null
}
