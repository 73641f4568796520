/*
 * Click handler for one project row that flips the project's expanded flag in the shared map. On
 * the first expansion it hands every captured dependency, plus the project, to loadConvs.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

internal class ExpandProjectPanel(
    private val open: Boolean,
    private val expanded: SnapshotStateMap<Int, Boolean>,
    private val p: AGSProject,
    private val convs: SnapshotStateMap<Int, List<AGSConversation>>,
    private val scope: CoroutineScope,
    private val mockMode: Boolean,
    private val running: Set<Int>,
    private val convErr: SnapshotStateMap<Int, String>,
    private val client: HostClient,
    private val panelShownNow: State<Boolean>,
    private val recent: State<List<RecentChat>>,
    private val ctx: Context,
    private val agsSeq: AgsCodeLogic.BoDem,
    private val agscode: SnapshotStateMap<Int, AgsCodeState>,
) : () -> Unit {
    override fun invoke() {
            // open is the state captured when this handler was built, so the new value is its
            // negation rather than a fresh read of the map.
            expanded[p.id] = !open
            // Conversations are loaded the first time the project is expanded
            if (!open && convs[p.id] == null) {
                loadConvs(scope, mockMode, convs, running, convErr, client, panelShownNow,
                    recent, ctx, agsSeq, agscode, p)
            }
    }
}
