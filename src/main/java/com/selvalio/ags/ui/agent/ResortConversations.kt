/*
 * Handler that reorders one project's stored conversation list by calling resortConvs with the
 * client, convs map, running ids, context and recent chats; only the project's id is passed, not
 * the whole project.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.net.HostClient

internal class ResortConversations(
    private val p: AGSProject,
    private val client: HostClient,
    private val convs: SnapshotStateMap<Int, List<AGSConversation>>,
    private val running: Set<Int>,
    private val ctx: Context,
    private val recent: State<List<RecentChat>>,
) : () -> Unit {
    override fun invoke() {
            resortConvs(client, convs, running, ctx, recent, p.id)
    }
}
