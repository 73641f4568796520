/*
 * Builds the expanded section for one project in the home list. It reads this project's entries
 * from shared snapshot maps keyed by project id and passes them to ProjectChatBlock together with
 * callback objects. Each callback is wrapped in remember, so it is rebuilt only when one of its
 * listed keys changes. The rename, delete and AGS pick handlers write into MutableState holders
 * supplied by the caller.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CoroutineScope

/** Expanded content of one project in the home list: its conversations and AGS code block. */
internal class HomeListScreenProjectContent(
    private val target: ConvTarget,
    private val project: AGSProject,
    private val convs: SnapshotStateMap<Int, List<AGSConversation>>,
    private val convErr: SnapshotStateMap<Int, String>,
    private val running: Set<Int>,
    private val idleIds: Set<Int>,
    private val busy: SnapshotStateMap<Int, Boolean>,
    private val currentConvId: Int?,
    private val client: HostClient,
    private val mockMode: Boolean,
    private val recent: State<List<RecentChat>>,
    private val ctx: Context,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val recentStore: RecentChatsStore,
    private val onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    private val agscode: SnapshotStateMap<Int, AgsCodeState>,
    private val agsXongOpen: SnapshotStateMap<Int, Boolean>,
    private val agsSeq: AgsCodeLogic.BoDem,
    private val createReq: MutableState<CreateRequest?>,
    private val restRunning: MutableState<Set<Int>>,
    private val renameTarget: MutableState<Pair<AGSProject, AGSConversation>?>,
    private val renameText: MutableState<String>,
    private val deleteTarget: MutableState<Pair<AGSProject, AGSConversation>?>,
    private val agsSheet: MutableState<AgsCodeTask?>,
) {
  @Composable
  operator fun invoke(
    animatedVisibilityScope: AnimatedVisibilityScope,
  ) {
    // orEmpty gives an empty list for a missing key, so the block always gets a list.
    val convsP = convs[project.id].orEmpty()
    // Separates "not fetched yet" from "fetched but empty": if key 7 is absent, convsP is [] and
    // convsLoaded is false; if key 7 maps to [], convsLoaded is true.
    val convsLoaded = convs[project.id] != null
    // Null when this project has no error entry.
    val err = convErr[project.id]
    // The same creator instance is reused across recompositions until client, project or mockMode
    // changes.
    val onCreateConv = remember(client, project, mockMode) {
      OpenConvCreator(client, project, mockMode, createReq)
    }
    val onRefresh = remember(client, recent, running, ctx, project) {
      ResortConversations(project, client, convs, running, ctx, recent)
    }
    val onToggleBusy = remember(haptic, scope, mockMode, client, ctx, project) {
      ToggleConvRun(project, busy, haptic, scope, mockMode, ctx, client, restRunning)
    }
    val onRename = remember(project) { StartRename(project, renameTarget, renameText) }
    val onDelete = remember(project) { StartDelete(project, deleteTarget) }
    val onOpen = remember(target, recentStore, client, onOpenChat, project) {
      OpenConvFromList(project, target, recentStore, client, onOpenChat)
    }
    // Null when no AGS code state is stored for this project.
    val state = agscode[project.id]
    // Comparing with true treats a missing key as closed: absent gives false, and so does a stored
    // false.
    val xongOpen = agsXongOpen[project.id] == true
    // Flips the "done" section of this project's AGS code block.
    val onToggleXong = remember(project) {
      { agsXongOpen[project.id] = agsXongOpen[project.id] != true }
    }
    // Passes the task and flag on to setBung with this project's id, the shared agscode map and
    // the agsSeq value.
    val onSetBung = remember(scope, agsSeq, client, project) {
      { t: AgsCodeTask, b: Boolean -> setBung(scope, agscode, client, agsSeq, t, b, project.id) }
    }
    // Has no keys, so it is built once for this composition and only stores the picked task in
    // agsSheet.
    val onPickAgs = remember {
      { t: AgsCodeTask -> agsSheet.value = t }
    }
    // Arguments are positional, so their order must match ProjectChatBlock's parameter list
    // exactly.
    ProjectChatBlock(
      target,
      project,
      convsP,
      convsLoaded,
      err,
      running,
      idleIds,
      busy,
      currentConvId,
      true,
      onCreateConv,
      onRefresh,
      onToggleBusy,
      onRename,
      onDelete,
      onOpen,
      state,
      xongOpen,
      onToggleXong,
      onSetBung,
      onPickAgs,
    )
  }
}
