/*
 * Shows one machine's screen. It observes the view model's dashboard state for that machine and
 * asks the view model to refresh it. It then shows either the full dashboard or a plain workspace
 * list. The dashboard gets the state's recent-workspace, project and conversation lists plus the
 * favourite callbacks passed in. Its open, recent-chat and stop-job actions call back into the
 * view model with the same session, machine id, port and mock flag.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject

/**
 * The favourite callbacks default to doing nothing and isFavorited to false, so a caller that
 * passes none gets a dashboard where nothing counts as favourited. jobToOpen, jobOpenTick and
 * onJobOpened pass straight through to DashboardScreen.
 */
@Composable
private fun ProjectListScreen(vm: AgentViewModel, session: AGSSession, machineId: String, machinePort: Int, machineLabel: String, mockMode: Boolean, jobToOpen: MachineJob? = null, jobOpenTick: Long = 0L, favEpoch: Int = 0, onJobOpened: () -> Unit = {}, onAddFavorite: (com.selvalio.ags.data.ClaudeHarness, AGSProject, AGSConversation) -> Unit = { _, _, _ -> }, onOpenFavorite: (com.selvalio.ags.data.ClaudeHarness, AGSProject, AGSConversation) -> Unit = { _, _, _ -> }, onRemoveFavorite: (com.selvalio.ags.data.ClaudeHarness, AGSProject, AGSConversation) -> Unit = { _, _, _ -> }, isFavorited: (com.selvalio.ags.data.ClaudeHarness, AGSProject, AGSConversation) -> Boolean = { _, _, _ -> false }) {
    // State comes from the holder the view model returns for this machineId. collectAsState makes
    // every new state value recompose this screen.
    val f = vm.dashFor(machineId)
    val s by f.state.collectAsState()
    // Refresh reruns when machineId, port or mockMode changes.
    LaunchedEffect(machineId, machinePort, mockMode) { vm.refreshDashboard(session, machineId, machinePort, mockMode) }

    val dash = s.dashboard
    // Until a dashboard has loaded, or whenever it is null, only the workspace list is shown.
    if (dash != null) {
        val hero = dash.hero
        val stats = dash.stats
        val jobs = dash.jobs
        // The Git and Taisan entries get empty handlers here, so tapping them does nothing on this
        // screen.
        DashboardScreen(
            hero = hero,
            stats = stats,
            jobs = jobs,
            favEpoch = favEpoch,
            jobToOpen = jobToOpen,
            jobOpenTick = jobOpenTick,
            onJobOpened = onJobOpened,
            recentLoading = s.recentLoading,
            recentWorkspaces = s.recentWorkspaces,
            emptyText = s.recentEmpty,
            projects = s.projects,
            conversations = s.conversations,
            machineLabel = machineLabel,
            onOpen = { p, c -> vm.open(session, machineId, p, c, mockMode, machinePort) },
            onStartRecentChat = { workspacePath -> vm.startRecentChat(session, workspacePath, mockMode, machineId, machinePort) },
            onStopJob = { id -> vm.stopJob(session, machineId, id, machinePort) },
            onOpenGitTab = {},
            onOpenTaisan = {},
            onAddFavorite = onAddFavorite,
            onOpenFavorite = onOpenFavorite,
            onRemoveFavorite = onRemoveFavorite,
            isFavorited = isFavorited,
        )
    } else {
        // Fallback to workspace list only
        WorkspaceList(vm, session, machineId, machinePort, mockMode)
    }
}
