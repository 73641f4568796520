package com.selvalio.ags.ui.agent

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.chat.ChatScreen
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Tracks the first pointer only. Once it turns into a horizontal drag, events are consumed so
 * children see no click. A leftward drag of more than 18% of the width calls onClose; on a 400 px
 * wide area that means more than 72 px.
 */
private fun Modifier.closeOnPanelSwipe(onClose: () -> Unit): Modifier = composed {
    val close = onClose
    pointerInput(close) {
        val width = size.width.toFloat()
        awaitPointerEventScope {
            while (true) {
                // Events with no changes and moves with no button pressed are skipped until a real
                // press arrives.
                val down = awaitPointerEvent(PointerEventPass.Main).changes.firstOrNull() ?: continue
                if (!down.pressed) continue
                var totalX = 0f
                var dragging = false
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Main)
                    // If the tracked pointer disappears from an event, the gesture ends without
                    // consuming anything.
                    val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                    if (!ch.pressed) {
                        // The release is consumed only after a drag, so a plain tap still reaches
                        // clickable children.
                        if (dragging) ch.consume()
                        break
                    }
                    val dx = ch.position.x - ch.previousPosition.x
                    if (!dragging) {
                        val dy = ch.position.y - ch.previousPosition.y
                        // The slop is compared against a single event's delta, not accumulated
                        // movement. Dragging therefore starts only when one step moves farther
                        // than the slop and is more than 1.2 times the vertical step.
                        if (abs(dx) > viewConfiguration.touchSlop && abs(dx) > abs(dy) * 1.2f) dragging = true
                    }
                    if (dragging) { totalX += dx; ch.consume() }
                }
                // totalX counts only movement from the step that started dragging onward.
                if (dragging && totalX < -width * 0.18f) close()
            }
        }
    }
}

/**
 * A set guard swallows exactly one close and resets itself. Otherwise the close runs tap() and
 * then hides the panel.
 */
private fun onPanelTap(tap: () -> Unit, onShowHomePanel: (Boolean) -> Unit, swipeGuard: MutableState<Boolean>) {
    if (swipeGuard.value) swipeGuard.value = false
    else { tap(); onShowHomePanel(false) }
}

private fun onPanelSwipeClose(tap: () -> Unit, onShowHomePanel: (Boolean) -> Unit, swipeGuard: MutableState<Boolean>) {
    tap()
    onShowHomePanel(false)
}

@Composable
private fun BoxWithConstraintsScope.ChatWithLeftPanel(showHomePanel: Boolean, tap: () -> Unit, onShowHomePanel: (Boolean) -> Unit, hasChat: Boolean, session: AGSSession, target: ConvTarget?, conversation: AGSConversation?, project: AGSProject?, mockMode: Boolean, onLeaveChat: () -> Unit, onSwitchChat: (AGSProject, AGSConversation, ConvTarget) -> Unit, onRenamed: (String) -> Unit, emptyTitle: String, favEpoch: Int, onChangeMachine: () -> Unit, onCurrentDeleted: () -> Unit, swipeGuard: MutableState<Boolean>) {
    // The panel is as wide as this scope, so -panelPx places it fully off-screen to the left.
    val panelPx = with(LocalDensity.current) { maxWidth.toPx() }
    val animOff by animateFloatAsState(
        targetValue = if (showHomePanel) 0f else -panelPx,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 1500f),
        label = "homePanel"
    )
    // NaN means no drag in progress: the animated offset is used instead.
    val dragOff = remember { mutableFloatStateOf(Float.NaN) }
    val panelOff = if (dragOff.floatValue.isNaN()) animOff else dragOff.floatValue
    // The panel stays composed while it slides out, until it is within 1 px of fully hidden, so
    // closing animates instead of vanishing.
    val panelShown = showHomePanel || panelOff > -panelPx + 1f

    // Keyed on showHomePanel and panelPx so the gesture loop restarts with current values rather
    // than reading a stale state.
    Box(modifier = Modifier.fillMaxSize().pointerInput(showHomePanel, panelPx) {
        val width = size.width.toFloat()
        awaitPointerEventScope {
            while (true) {
                val down = awaitPointerEvent(PointerEventPass.Main).changes.firstOrNull() ?: continue
                if (!down.pressed) continue
                var totalX = 0f
                var dragging = false
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Main)
                    val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                    if (!ch.pressed) {
                        if (dragging) ch.consume()
                        break
                    }
                    val dx = ch.position.x - ch.previousPosition.x
                    if (!dragging) {
                        val dy = ch.position.y - ch.previousPosition.y
                        if (abs(dx) > viewConfiguration.touchSlop && abs(dx) > abs(dy) * 1.2f) dragging = true
                    }
                    if (dragging) { totalX += dx; ch.consume() }
                }
                if (dragging) {
                    // A rightward swipe of more than 18% of the width calls tap() while the panel
                    // is hidden. A leftward swipe of the same size hides it while it is shown.
                    if (!showHomePanel && totalX > width * 0.18f) tap()
                    else if (showHomePanel && totalX < -width * 0.18f) onShowHomePanel(false)
                }
            }
        }
    }) {
            // hasChat requires target, conversation and project to be non-null, or the !! throws.
            // Leaving the chat while the panel is hidden shows the panel instead.
            if (hasChat) ChatScreen(session = session, target = target!!, conversation = conversation!!, projectId = project!!.id, projectName = project.name, mockMode = mockMode, onLeaveChat = { if (showHomePanel) onLeaveChat() else onShowHomePanel(true) }, onInfoChat = { np, nc -> onSwitchChat(np, nc, target) }, onRenamed = { t -> onRenamed(t) }, onSwitchTarget = { r -> onSwitchChat(project, conversation, r) }, onSwitchChat = { p, c, t -> onSwitchChat(p, c, t) })
        else EmptyChatShell(emptyTitle)
    }
    // Drawn after the chat Box, so the panel sits on top and receives touches first.
    if (panelShown) {
        Row(
            modifier = Modifier.fillMaxSize().offset { IntOffset(panelOff.roundToInt(), 0) }.background(Color(0xFF171A21)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Swiping this area left goes through onPanelTap, so a set swipeGuard swallows that
            // close.
            HomePanel(changeMachineToken = favEpoch, session = session, target = target, mockMode = mockMode, onChangeMachine = onChangeMachine, onSwitchChat = onSwitchChat, currentConversationId = conversation?.id, currentProjectId = project?.id, currentTarget = (conversation?.title ?: "").hashCode(), onCurrentDeleted = onCurrentDeleted, show = showHomePanel, modifier = Modifier.weight(1f).fillMaxHeight().closeOnPanelSwipe(onClose = { onPanelTap(tap, onShowHomePanel, swipeGuard) }).background(MaterialTheme.colorScheme.surface))
            // On the close bar, a swipe always runs tap() and hides the panel, while a click only
            // hides it.
            Box(
                modifier = Modifier.width(PANEL_CLOSE_BAR).fillMaxHeight().background(Color(0xE61A6B33)).closeOnPanelSwipe(onClose = { onPanelSwipeClose(tap, onShowHomePanel, swipeGuard) }).clickable { onShowHomePanel(false) },
                contentAlignment = Alignment.Center
            ) {
                // This 200 dp strip is excluded from system gestures, so edge swipes on it reach
                // the bar instead of system navigation.
                Box(modifier = Modifier.fillMaxWidth().height(200.dp).systemGestureExclusion { Rect(0f, 0f, it.size.width.toFloat(), it.size.height.toFloat()) })
                // Label is measured unconstrained and rotated -90° to run along the bar.
                Text("Bấm để đóng bảng", color = Color.White.copy(alpha = 0.45f), fontSize = (31f / LocalDensity.current.fontScale).sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1, modifier = Modifier.layout { m, _ -> val p = m.measure(Constraints()); layout(p.height, p.width) { p.placeWithLayer((p.width - p.height) / -2, (p.width - p.height) / 2) { rotationZ = -90f } } })
            }
        }
    }
}

@Composable
private fun EmptyChatShell(title: String) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(TOP_BAR_HEIGHT).padding(start = TOP_BAR_PADDING).background(MaterialTheme.colorScheme.surface)) { Text(TOP_CHAT_TITLE, modifier = Modifier.align(Alignment.CenterVertically).padding(start = TOP_TITLE_PADDING), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary) }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
private fun ProjectListScreen(vm: AgentViewModel, session: AGSSession, machineId: String, machinePort: Int, machineLabel: String, mockMode: Boolean, jobToOpen: MachineJob? = null, jobOpenTick: Long = 0L, favEpoch: Int = 0, onJobOpened: () -> Unit = {}, onAddFavorite: (com.selvalio.ags.data.ClaudeHarness, AGSProject, AGSConversation) -> Unit = { _, _, _ -> }, onOpenFavorite: (com.selvalio.ags.data.ClaudeHarness, AGSProject, AGSConversation) -> Unit = { _, _, _ -> }, onRemoveFavorite: (com.selvalio.ags.data.ClaudeHarness, AGSProject, AGSConversation) -> Unit = { _, _, _ -> }, isFavorited: (com.selvalio.ags.data.ClaudeHarness, AGSProject, AGSConversation) -> Boolean = { _, _, _ -> false }) {
    val f = vm.dashFor(machineId)
    val s by f.state.collectAsState()
    // Refresh reruns only when machineId changes; a change of port or mockMode alone does not
    // trigger it.
    LaunchedEffect(machineId) { vm.refreshDashboard(session, machineId, machinePort, mockMode) }

    val dash = s.dashboard
    // Until a dashboard has loaded, or whenever it is null, only the workspace list is shown.
    if (dash != null) {
        val hero = dash.hero
        val stats = dash.stats
        val jobs = dash.jobs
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
