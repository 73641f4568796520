/*
 * Small top-level helpers for an agent chat screen: accessors that read and write Compose state
 * holders, callback adapters, an empty-chat placeholder, a swipe-to-close modifier, and composable
 * wrappers that forward their arguments unchanged to AgentTab, ChatWithLeftPanel and
 * EmptyChatShell. The state helpers only touch the value of the holder passed in, so the caller
 * owns every piece of state. The closeOnPanelSwipe modifier reads its drag-start offset back
 * through originValue and writes it through setOrigin.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.ConvTarget

/**
 * Reading the holder's value here makes any composition or snapshot observer that calls this
 * helper track the animated float.
 */
private fun animOffValue(animOff: State<Float>) = animOff.value
private fun dragOffValue(dragOff: MutableFloatState) = dragOff.floatValue
/**
 * Writes through the holder, so readers of floatValue see the new offset at their next read.
 */
private fun setDragOffValue(dragOff: MutableFloatState, f: Float) { dragOff.floatValue = f }

/**
 * Reorders the arguments into onSwitchChat's (project, conversation, target) order; target must be
 * non-null, or the !! throws NullPointerException before onSwitchChat runs.
 */
private fun switchChatCallback(onSwitchChat: (AGSProject, AGSConversation, ConvTarget) -> Unit, target: ConvTarget?, np: AGSProject, nc: AGSConversation) = onSwitchChat(np, nc, target!!)
/**
 * Sets the swipe guard before running tap and only then hides the home panel, so anything tap
 * triggers already sees the guard set.
 */
private fun tapHomeFromSwipe1(tap: () -> Unit, onShowHomePanel: (Boolean) -> Unit, swipeGuard: MutableState<Boolean>) { swipeGuard.value = true; tap(); onShowHomePanel(false) }
/**
 * Runs the same steps, in the same order, as tapHomeFromSwipe1.
 */
private fun tapHomeFromSwipe2(tap: () -> Unit, onShowHomePanel: (Boolean) -> Unit, swipeGuard: MutableState<Boolean>) { swipeGuard.value = true; tap(); onShowHomePanel(false) }
/**
 * Fills the whole space with a dark background and centres a faded hand icon, the given title, and
 * a fixed hint about swiping left or right to open the panel; the alpha values make the title
 * brighter than the hint.
 */
@Composable internal fun EmptyChatShell(title: String) {
    Box(Modifier.fillMaxSize().background(Color(0xFF0F1217)).padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Icon(Icons.Outlined.PanTool, null, Modifier.size(40.dp), tint = Color.White.copy(alpha = 0.35f))
            Text(title, color = Color.White.copy(alpha = 0.85f), fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Text("Vuốt phải hoặc vuốt trái để mở bảng",
                color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp, textAlign = TextAlign.Center)
        }
    }
}
// Tracks the element's window position and calls onClose when a swipe gesture is detected on it.
private fun Modifier.closeOnPanelSwipe(onClose: () -> Unit): Modifier = composed {
    // Holds Offset.Zero until the first layout pass.
    val origin = remember { mutableStateOf(Offset.Zero) }
    // Stores the pointer position from onDragStart, which is the baseline for the leftward check.
    // At density 3, 8 dp is 24 px, so a drag starting at x = 300 fires close once x drops below
    // 276.
    val dragStart = remember { mutableStateOf(Offset.Zero) }
    // Close fires only after a long press and then while the pointer's x is more than 8 dp less
    // than its x at drag start. It can fire on every drag event that meets this, so onClose may
    // run several times in one drag. Consuming the change keeps other handlers from acting on it.
    onGloballyPositioned { setOrigin(origin, it.positionInWindow()) }
        .pointerInput(Unit) { detectDragGesturesAfterLongPress(onDragStart = { setOrigin(dragStart, it) }, onDrag = { c, _ -> if (originValue(dragStart).x - c.position.x > 8.dp.toPx()) { c.consume(); onClose() } }) }
}
/**
 * Reads the offset so that closeOnPanelSwipe can compare the current pointer x with the stored
 * drag-start x.
 */
private fun originValue(origin: State<Offset>) = origin.value
private fun setOrigin(origin: MutableState<Offset>, value: Offset) { origin.value = value }
/**
 * Forwards its arguments to AgentTab unchanged and in the same order.
 */
@Composable private fun restartAgentTab(session: AGSSession, store: AgentServerStore, forceMockTree: Boolean) = AgentTab(session, store, forceMockTree)
/**
 * Passes all fourteen arguments to ChatWithLeftPanel in the same order, with no defaults or
 * changes.
 */
@Composable private fun restartChatWithLeftPanel(session: AGSSession, target: ConvTarget, project: AGSProject, conversation: AGSConversation, mockMode: Boolean, showHomePanel: Boolean, onShowHomePanel: (Boolean) -> Unit, label: String, onTap: () -> Unit, index: Int, onSwitchChat: (AGSProject, AGSConversation, ConvTarget) -> Unit, onFirstAction: () -> Unit, onSecondAction: () -> Unit, onRenamed: (String) -> Unit) = ChatWithLeftPanel(session, target, project, conversation, mockMode, showHomePanel, onShowHomePanel, label, onTap, index, onSwitchChat, onFirstAction, onSecondAction, onRenamed)
@Composable private fun restartEmptyChatShell(title: String) = EmptyChatShell(title)
