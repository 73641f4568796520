/*
 * Handler for a conversation's run switch that passes the captured busy map, haptics, scope, mock
 * flag, context, client and running set, along with the project and conversation, to toggleRun.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

internal class ToggleConvRun(
    private val p: AGSProject,
    private val busy: SnapshotStateMap<Int, Boolean>,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val mockMode: Boolean,
    private val ctx: Context,
    private val client: HostClient,
    private val restRunning: MutableState<Set<Int>>,
) : (AGSConversation, Boolean) -> Unit {
    /**
     * was is the run state the caller saw before this toggle, and toggleRun receives it unchanged.
     */
    override fun invoke(c: AGSConversation, was: Boolean) {
            toggleRun(busy, haptic, scope, mockMode, ctx, client, restRunning, p, c, was)
    }
}
