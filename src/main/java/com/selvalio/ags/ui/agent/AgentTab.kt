/*
 * Builds the Agent tab: a column with a host update banner, an AGSMem result strip, and below them
 * a box where the chat screen and a home panel sliding in from the left share the space, with a
 * floating machine picker on top. AgentTab owns the UI state (the open project and conversation
 * pair, panel visibility, the empty-shell title, the picker flag and a refresh epoch). Its
 * LaunchedEffects write that state: debug shot codes and intent extras select a mock machine and a
 * sample chat, the last chat is restored once per mount and saved whenever the open chat changes,
 * a shared pick switches machine and opens its chat, and deletion events close the chat.
 * ChatWithLeftPanel gets the state as values plus callbacks that write it back. It slides the
 * panel by a spring-animated offset, and horizontal swipes past 18% of the width open or close it.
 */
package com.selvalio.ags.ui.agent

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.agsmem.AgsmemKQ
import com.selvalio.ags.agsmem.AgsmemKQSheet
import com.selvalio.ags.agsmem.AgsmemKQTop
import com.selvalio.ags.agsmem.AgsmemKQTopStrip
import com.selvalio.ags.chat.PtyBus
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.AgentServerStore
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.data.SharePending
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.ui.gear.GearCenter
import kotlinx.coroutines.delay
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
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
import androidx.compose.ui.unit.sp
import com.selvalio.ags.net.HostUpdateCenter
import com.selvalio.ags.ui.chat.ChatScreen
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Title of the empty chat shell. Switching to a chat through onSwitchChat puts it back after a
 * deletion has replaced it.
 */
private const val EMPTY_DEFAULT = "Chưa có cuộc chat nào"
/**
 * Width of the close bar on the panel's right edge. HomePanel takes the rest of the row by weight.
 */
private val PANEL_CLOSE_BAR = 45.dp

/**
 * Callers pass the machine store and session. `selected` is the store's current target, and a null
 * value means no machine is chosen yet, which several effects below treat as a reason to select
 * the mock machine.
 */
@Composable
fun AgentTab(session: AGSSession, store: AgentServerStore, forceMockTree: Boolean = false) {
    val ctx = LocalContext.current
    val selected by store.selected.collectAsState()
    // Kept as a MutableState object as well as a delegated var, because the deletion collector at
    // the LaunchedEffect(Unit) below receives the state itself and can write to it.
    val openChatState = remember { mutableStateOf<Pair<AGSProject, AGSConversation>?>(null) }
    var openChat by openChatState

    // Mã ảnh chụp debug (01..07); luôn null ở bản release.
    val ntShot: String? = if (BuildConfig.DEBUG) DebugHub.ntShot else null

    // Chỉ ở debug và khi không có ntShot: bất kỳ intent extra nào dưới đây
    // sẽ tự mở chat mẫu.
    val intent = (ctx as? Activity)?.intent
    // Read from the Activity intent on every recomposition. If the context is not an Activity, the
    // intent is null: every getBooleanExtra check then fails and isNullOrBlank is true, so the
    // flag is false.
    val autoOpenSeedForm = BuildConfig.DEBUG && ntShot == null &&
        (listOf(
            "ags.debug.seedForm",
            "ags.debug.seedViewer",
            "ags.debug.gotmuxDemo",
            "ags.debug.seedAgsmemKQ",
            "ags.debug.seedAgsmemKQSheet",
            "ags.debug.seedSlashBanner",
            "ags.debug.seedPromptHistory",
        ).any { intent?.getBooleanExtra(it, false) == true } ||
         !intent?.getStringExtra("ags.debug.promptHistoryShot").isNullOrBlank() ||
         listOf(
             "ags.debug.seedMemTree",
             "ags.debug.openMemoryTree",
             "ags.debug.seedMemTreeDetail",
             "ags.debug.seedFormDraft",
             "ags.debug.openWellnessSheet",
             "ags.debug.openWellnessConfig",
             "ags.debug.openHealthSteps",
             "ags.debug.openWellnessHistory",
             "ags.debug.seedHealthSteps",
             "ags.debug.seedWellnessHistory",
             "ags.debug.seedWalkChart",
             "ags.debug.seedNotesMedia",
             "ags.debug.seedNotesEmpty",
             "ags.debug.seedNotesMore",
             "ags.debug.seedSide",
             "ags.debug.seedLivePhim",
             "ags.debug.seedLiveCham",
             "ags.debug.seedNoteRec",
             "ags.debug.seedNoteRecPaused",
             "ags.debug.seedHostUpdate",
             "ags.debug.seedConvBanner",
             "ags.debug.openSizer",
             "ags.debug.openLaiXe",
             "ags.debug.openFloat",
             "ags.debug.openComposer",
             "ags.debug.seedMention",
             "ags.debug.seedChips",
             "ags.debug.openCombo",
             "ags.debug.openComboFull",
             "ags.debug.openSwitcher",
             "ags.debug.switcherIdle",
             "ags.debug.agsmemDue",
             "ags.debug.openMemMenu",
             "ags.debug.openRelay",
         ).any { intent?.getBooleanExtra(it, false) == true } ||
         !intent?.getStringExtra("ags.debug.forceTermMode").isNullOrBlank())

    // Makes the seeded chat open only once, even though its effect reruns whenever selected or
    // forceMockTree changes.
    var autoOpenedSeedForm by remember { mutableStateOf(false) }
    // Pane trang chủ: shot 01..05 mở, 06/07 đóng; ngoài ra mở khi chưa chọn máy.
    var showHomePanel by remember {
        // remember has no key, so this is computed on the first composition only. For example,
        // with no shot, no machine and no forced mock, the panel starts open, and a later
        // selection does not change it.
        mutableStateOf(
            when (ntShot) {
                in listOf("01", "02", "03", "04", "05") -> true
                "06", "07" -> false
                else -> selected == null && !forceMockTree
            },
        )
    }
    // Kept as a state object for the same reason as openChatState: the deletion collector gets it
    // and may set the title.
    val emptyTitleState = remember { mutableStateOf(EMPTY_DEFAULT) }
    var emptyTitle by emptyTitleState
    // Bảng chọn máy nổi phía trên chat.
    var pickerOverlay by remember { mutableStateOf(false) }
    // Tăng mỗi lần đóng bảng chọn máy.
    var favEpoch by remember { mutableStateOf(0) }
    // Keyed on Unit, this collector lives for the whole composition. A deleted conversation that
    // is the open or the saved last chat closes it (the saved one is cleared), and it leaves the
    // saved "Gần đây" for when no list shows (a list on screen drops its own row).
    LaunchedEffect(Unit) {
        // The key lambda reads the delegated selected each time it is called, so it gives the
        // machine chosen at that moment, not the one chosen when the effect started.
        val closeDeleted = AgentTabConversationDeletedCollector(ctx, emptyTitleState, openChatState) { selected?.let(::cacheKeyOrNull) }
        // For each deleted conversation, the recent-chats store is updated first, and only then
        // does the close collector run.
        GearCenter.convDeleted.collect { RecentChatRemover<Unit>(RecentChatsStore(ctx)).emit(it); closeDeleted.emit(it) }
    }

    // prevKey = key của máy trước khi mở bảng chọn máy; restored = đã thử khôi phục chat cuối.
    var prevKey by remember { mutableStateOf<String?>(null) }
    // remember has no key, so restoring is attempted at most once for the lifetime of this
    // composition.
    var restored by remember { mutableStateOf(false) }

    // When the mock tree is not forced and the build is release, or the session is signed in, or
    // DebugHub.sandboxShot is set, mock mode depends only on the selected target being the Cloud
    // device "mock-device". Otherwise mock is true: for example, a signed-out debug build with no
    // sandbox shot is always mock, whatever machine is selected.
    val mock = if (!forceMockTree && (!BuildConfig.DEBUG || session.isSignedIn() || DebugHub.sandboxShot)) {
        val t0 = selected
        t0 is ConvTarget.Cloud && t0.deviceId == "mock-device"
    } else true

    // Chọn máy mock khi ép mock tree hoặc đang chụp shot mà chưa có máy.
    LaunchedEffect(forceMockTree, ntShot) {
        // Keyed only on forceMockTree and ntShot, so it fires when either of them changes and not
        // when the selection is cleared later.
        if ((forceMockTree || ntShot != null) && selected == null) {
            store.select(ConvTarget.Cloud("mock-device", "Máy thử AVD"))
        }
    }
    // Mỗi shot đặt trạng thái UI riêng.
    LaunchedEffect(ntShot, selected) {
        // The effect is also keyed on selected, so selecting the mock device below restarts it.
        // The when block then runs again with the mock machine in place.
        val s = ntShot ?: return@LaunchedEffect
        if (selected == null) {
            store.select(ConvTarget.Cloud("mock-device", "Máy thử AVD"))
        }
        when (s) {
            "01", "02" -> {
                openChat = null
                showHomePanel = true
            }
            "03", "04", "05" -> {
                openChat = null
                showHomePanel = true
                // Shot 05 flashes conversation 9002 of project 1 twice, 200 ms apart. The tree key
                // falls back to "mock-device" when the selected target has no cache key.
                if (s == "05") {
                    val tk = selected?.let { cacheKeyOrNull(it) } ?: "mock-device"
                    TreeFocus.flash(TreeFocus.convId(tk, 1, 9002))
                    delay(200L)
                    TreeFocus.flash(TreeFocus.convId(tk, 1, 9002))
                }
            }
            "06", "07" -> {
                // Shots 06 and 07 open the fixed sample chat with the panel hidden.
                openChat = Pair(
                    AGSProject(1, "Project 468"),
                    AGSConversation(9010, 1, "claude", "Chat mẫu"),
                )
                showHomePanel = false
            }
        }
    }

    LaunchedEffect(autoOpenSeedForm, selected, forceMockTree) {
        if (autoOpenSeedForm && !autoOpenedSeedForm) {
            // Chưa có máy thì chọn máy mock trước; effect chạy lại khi selected đổi.
            if (selected == null) {
                store.select(ConvTarget.Cloud("mock-device", "Máy thử AVD"))
                return@LaunchedEffect
            }
            // Opens the same sample chat as shots 06 and 07. The flag is set afterwards so the
            // chat is not reopened if the user later closes it.
            openChat = Pair(
                AGSProject(1, "Project 468"),
                AGSConversation(9010, 1, "claude", "Chat mẫu"),
            )
            showHomePanel = false
            autoOpenedSeedForm = true
        }
    }

    // Khôi phục chat cuối một lần mỗi mount, chỉ khi chat đó thuộc máy đang chọn.
    LaunchedEffect(selected) {
        // restored is set before the saved chat is read, so only the first non-null selection gets
        // a chance. For example, if the saved targetKey is "A" and the first selected machine is
        // "B", nothing opens, and switching to "A" later does not restore either.
        val t = selected ?: return@LaunchedEffect
        if (restored || forceMockTree || ntShot != null) return@LaunchedEffect
        restored = true
        val saved = LastConversation.load(ctx)
        if (saved != null && saved.targetKey == cacheKeyOrNull(t)) {
            openChat = Pair(
                AGSProject(saved.projectId, saved.projectName),
                AGSConversation(saved.convId, saved.projectId, saved.agentId, saved.title),
            )
        }
    }

    // Chat được chọn từ luồng chia sẻ: đổi máy nếu cần rồi mở chat đó.
    val shareNow by SharePending.pending.collectAsState()
    // share and chat are snapshots for this composition. The effect is keyed on the picked object,
    // so each new pick restarts it, and the pick is read again from shareNow inside.
    val share = shareNow
    val chat = share?.picked
    LaunchedEffect(chat) {
        val r = shareNow?.picked ?: return@LaunchedEffect
        val pickedTarget = r.target
        // The machine changes only when the pick names a target whose cache key differs from the
        // current one. A pick with a null target opens on the current machine.
        if (pickedTarget != null && cacheKeyOrNull(pickedTarget) != selected?.let { cacheKeyOrNull(it) }) {
            store.select(pickedTarget)
        }
        // A missing project id becomes 0, and missing names and agent id become empty strings.
        val pid = r.projectId ?: 0
        openChat = Pair(
            AGSProject(pid, r.projectName ?: ""),
            AGSConversation(r.convId, pid, r.agentId ?: "", r.title),
        )
        showHomePanel = false
    }

    // Lưu chat đang mở làm chat cuối của máy đang chọn.
    LaunchedEffect(openChat) {
        // Saves only when a chat is open and a machine is selected. Closing a chat (openChat null)
        // leaves the saved one alone; it is cleared only by onCurrentDeleted. A rename replaces
        // openChat, so the new title is saved as well.
        val (p, c) = openChat ?: return@LaunchedEffect
        val t = selected ?: return@LaunchedEffect
        LastConversation.save(ctx, LastConversation.Saved(
            convId = c.id, projectId = p.id, projectName = p.name, title = c.title ?: "",
            agentId = c.agentID ?: "", targetKey = cacheKeyOrNull(t),
        ))
    }

    // Snapshots used by the layout below, so every child in this pass sees the same machine and
    // chat.
    val target = selected
    val tChat = openChat
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The update banner appears only when a machine is selected.
        if (target != null) HostUpdateBanner(session, target)

        AgsmemKQTopStrip()
        // Kết quả chắt AGSMem từ kênh sự kiện của máy → dải trên; "Xem" mở sheet chi tiết.
        var kqSheet by remember { mutableStateOf<Pair<ConvTarget, AgsmemKQ>?>(null) }
        // Runs for the whole composition. Each event shows the top strip, and its "Xem" action
        // stores the event pair in kqSheet, which opens the sheet. Its close action does nothing
        // here.
        LaunchedEffect(Unit) { PtyBus.agsmemKQ.collect { e -> AgsmemKQTop.show(e.second, onXem = { kqSheet = e }, onClose = {}) } }
        // The sheet opens only when kq.conv parses as an Int. Any other value leaves nothing
        // shown, even though kqSheet stays set.
        kqSheet?.let { (t, kq) -> kq.conv.toIntOrNull()?.let { AgsmemKQSheet(session, t, it, kq.id) { kqSheet = null } } }

        // weight(1f) gives the chat area the height left over after the banner and the strip.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            ChatWithLeftPanel(
                session,
                target,
                tChat?.first,
                tChat?.second,
                mock,
                showHomePanel,
                { open ->
                    showHomePanel = open
                    // Mở pane trang chủ thì nháy chat đang mở trong cây.
                    if (open) {
                        // Reads openChat and selected when the callback runs, so the flash targets
                        // the chat open at that moment.
                        openChat?.let { (p, c) ->
                            selected?.let { cacheKeyOrNull(it) }?.let { tk ->
                                TreeFocus.flash(TreeFocus.convId(tk, p.id, c.id))
                            }
                        }
                    }
                },
                emptyTitle,
                {
                    // Stores the machine key from before the picker opens, so the picker's close
                    // callback can tell whether the machine changed.
                    prevKey = target?.let { cacheKeyOrNull(it) }
                    pickerOverlay = true
                },
                favEpoch,
                { np, nc, nt ->
                    if (cacheKeyOrNull(nt) != target?.let { cacheKeyOrNull(it) }) {
                        // Compared by cacheKeyOrNull, so opening another chat on the same machine
                        // does not select it again.
                        store.select(nt)
                    }
                    // Opening a chat also puts back the default empty title and hides the panel.
                    openChat = Pair(np, nc)
                    emptyTitle = EMPTY_DEFAULT
                    showHomePanel = false
                },
                {
                    // Leaving a chat hides the panel and shows the empty shell.
                    showHomePanel = false
                    openChat = null
                },
                {
                    // The open chat was deleted: the saved last chat is cleared so it is not
                    // restored, and the panel opens on the deletion title.
                    LastConversation.clear(ctx)
                    emptyTitle = "Cuộc chat vừa bị xoá"
                    openChat = null
                    showHomePanel = true
                },
                { nt -> openChat = openChat?.let { Pair(it.first, it.second.copy(title = nt)) } },
            )
            // The machine's AGS update, started from the red banner, covers the chat until it ends.
            target?.let { t -> HostUpdateCenter.runs[t.cacheKey]?.let { run ->
                SelfUpdateOverlay(run, HostUpdateCenter.info(t)?.latest.orEmpty()) { HostUpdateCenter.endUpdate(t) }
            } }
            // Bảng chọn máy nổi phủ lên chat.
            if (pickerOverlay) Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The first callback closes the picker and drops the open chat when the selected
                // key differs from prevKey. The second callback only closes the picker. Both
                // increase favEpoch, which HomePanel receives as refreshKey.
                MachinePicker(
                    session,
                    store,
                    {
                        pickerOverlay = false
                        // Changes HomePanel's refreshKey each time the picker closes.
                        favEpoch += 1
                        // Đổi sang máy khác thì đóng chat đang mở.
                        if (store.selected.value?.let { cacheKeyOrNull(it) } != prevKey) {
                            openChat = null
                        }
                    },
                    forceMockTree || BuildConfig.DEBUG,
                    "Thêm máy tính",
                    {
                        pickerOverlay = false
                        favEpoch += 1
                    },
                    true,
                )
            }
        }
    }
}


/**
 * Watches one pointer from press until release or until it leaves the event. A drag starts once
 * one event's horizontal step passes the touch slop and is more than 1.2 times its vertical step;
 * after that, steps add up and are consumed. If the drag totals more than 18% of the element's
 * width to the left, onClose runs. For example, a 400 px panel needs totalX below -72.
 */
private fun Modifier.closeOnPanelSwipe(onClose: () -> Unit): Modifier = composed {
    val close = onClose
    // Keyed on the callback, so passing a new lambda restarts the gesture loop.
    pointerInput(close) {
        // The width is read once, when the loop starts, and is not updated if the size changes
        // while it runs.
        val width = size.width.toFloat()
        awaitPointerEventScope {
            while (true) {
                // Events with no changes are skipped, and so are changes that are not pressed, so
                // only a press begins tracking.
                val down = awaitPointerEvent(PointerEventPass.Main).changes.firstOrNull() ?: continue
                if (!down.pressed) continue
                var totalX = 0f
                var dragging = false
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Main)
                    // Ending because the pointer vanished still falls through to the close check
                    // below.
                    val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                    if (!ch.pressed) {
                        // The release is consumed only after a drag, so a plain tap still reaches
                        // the click handlers.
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
                if (dragging && totalX < -width * 0.18f) close()
            }
        }
    }
}

/**
 * Close action for swipes inside HomePanel. While swipeGuard is set, the call only clears it.
 * Otherwise it fires the tap callback and hides the panel.
 */
private fun onPanelTap(tap: () -> Unit, onShowHomePanel: (Boolean) -> Unit, swipeGuard: MutableState<Boolean>) {
    if (swipeGuard.value) swipeGuard.value = false
    else { tap(); onShowHomePanel(false) }
}

/**
 * Close action for swipes on the close bar: it fires the tap callback and hides the panel on every
 * call.
 */
private fun onPanelSwipeClose(tap: () -> Unit, onShowHomePanel: (Boolean) -> Unit, swipeGuard: MutableState<Boolean>) {
    tap()
    onShowHomePanel(false)
}

/**
 * The chat area of the Agent tab with the home panel sliding in from the left: measures the space,
 * then lays both out. The panel opens by a swipe to the right and closes by a swipe to the left or
 * a tap on its close bar.
 */
@Composable
internal fun ChatWithLeftPanel(
    session: AGSSession,
    target: ConvTarget?,
    project: AGSProject?,
    conversation: AGSConversation?,
    mockMode: Boolean,
    showHomePanel: Boolean,
    onShowHomePanel: (Boolean) -> Unit,
    emptyTitle: String,
    onChangeMachine: () -> Unit,
    favEpoch: Int,
    onSwitchChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    onLeaveChat: () -> Unit,
    onCurrentDeleted: () -> Unit,
    onRenamed: (String) -> Unit,
) {
    // Called before the panel opens from a swipe and in the close handlers below.
    val tap = rememberTapHaptic()
    // Set by a swipe that already closed the panel, so the tap that ends it is not a second close.
    val swipeGuard = remember { mutableStateOf(false) }
    // The three !! at the ChatScreen call depend on this check. If any of the three is null, the
    // empty shell shows instead.
    val hasChat = target != null && project != null && conversation != null
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Runs inside BoxWithConstraints so the overload can read maxWidth for the panel offset.
        ChatWithLeftPanel(showHomePanel, tap, onShowHomePanel, hasChat, session, target, conversation, project, mockMode,
            onLeaveChat, onSwitchChat, onRenamed, emptyTitle, favEpoch, onChangeMachine, onCurrentDeleted, swipeGuard)
    }
}

/**
 * Draws the chat or the empty shell under a swipe detector, then, while it is visible, the panel
 * row on top, shifted by panelOff.
 */
@Composable
private fun BoxWithConstraintsScope.ChatWithLeftPanel(showHomePanel: Boolean, tap: () -> Unit, onShowHomePanel: (Boolean) -> Unit, hasChat: Boolean, session: AGSSession, target: ConvTarget?, conversation: AGSConversation?, project: AGSProject?, mockMode: Boolean, onLeaveChat: () -> Unit, onSwitchChat: (AGSProject, AGSConversation, ConvTarget) -> Unit, onRenamed: (String) -> Unit, emptyTitle: String, favEpoch: Int, onChangeMachine: () -> Unit, onCurrentDeleted: () -> Unit, swipeGuard: MutableState<Boolean>) {
    // The panel spans the full width, so its hidden offset of -panelPx puts it just off the left
    // edge.
    val panelPx = with(LocalDensity.current) { maxWidth.toPx() }
    val animOff by animateFloatAsState(
        targetValue = if (showHomePanel) 0f else -panelPx,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 1500f),
        label = "homePanel"
    )
    // NaN means no drag in progress: the animated offset is used instead.
    val dragOff = remember { mutableFloatStateOf(Float.NaN) }
    val panelOff = if (dragOff.floatValue.isNaN()) animOff else dragOff.floatValue
    // Keeps the panel composed while it slides shut, until it is within 1 px of hidden. For
    // example, with a 1080 px width it stays until the offset reaches -1079.
    val panelShown = showHomePanel || panelOff > -panelPx + 1f

    // Keyed on showHomePanel and panelPx because the loop captures showHomePanel. Restarting it
    // makes the direction test below use the current visibility.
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
                    // A rightward swipe of more than 18% of the width shows the panel while it is
                    // hidden. A leftward swipe of the same size hides it while it is shown.
                    if (!showHomePanel && totalX > width * 0.18f) { tap(); onShowHomePanel(true) }
                    else if (showHomePanel && totalX < -width * 0.18f) onShowHomePanel(false)
                }
            }
        }
    }) {
            // Back from the chat opens the panel if it is hidden and leaves the chat only when the
            // panel is already shown. Info switches keep the current target. Target switches keep
            // the current project and conversation.
            if (hasChat) ChatScreen(session = session, target = target!!, conversation = conversation!!, projectId = project!!.id, projectName = project.name, mockMode = mockMode, onLeaveChat = { if (showHomePanel) onLeaveChat() else onShowHomePanel(true) }, onInfoChat = { np, nc -> onSwitchChat(np, nc, target) }, onRenamed = { t -> onRenamed(t) }, onSwitchTarget = { r -> onSwitchChat(project, conversation, r) }, onSwitchChat = { p, c, t -> onSwitchChat(p, c, t) })
        else EmptyChatShell(emptyTitle)
    }
    // Placed after the chat box, so the panel draws above it and receives touches first where it
    // covers.
    if (panelShown) {
        Row(
            modifier = Modifier.fillMaxSize().offset { IntOffset(panelOff.roundToInt(), 0) }.background(Color(0xFF171A21)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // reloadKey is the hash of the open chat's title, so a rename reloads the list.
            // panelShown passes showHomePanel, not the animated visibility. A left swipe inside
            // the panel closes it through onPanelTap.
            HomePanel(refreshKey = favEpoch, session = session, target = target, mockMode = mockMode, onChangeMachine = onChangeMachine, onOpenChat = onSwitchChat, currentConvId = conversation?.id, currentProjectId = project?.id, reloadKey = (conversation?.title ?: "").hashCode(), onCurrentDeleted = onCurrentDeleted, panelShown = showHomePanel, modifier = Modifier.weight(1f).fillMaxHeight().closeOnPanelSwipe(onClose = { onPanelTap(tap, onShowHomePanel, swipeGuard) }).background(MaterialTheme.colorScheme.surface))
            // A left swipe on the bar closes through onPanelSwipeClose. A tap closes through
            // clickable with no tap callback.
            Box(
                modifier = Modifier.width(PANEL_CLOSE_BAR).fillMaxHeight().background(Color(0xE61A6B33)).closeOnPanelSwipe(onClose = { onPanelSwipeClose(tap, onShowHomePanel, swipeGuard) }).clickable { onShowHomePanel(false) },
                contentAlignment = Alignment.Center
            ) {
                // A 200 dp strip at the bar's centre is excluded from system gestures, so the edge
                // back gesture does not take touches there.
                Box(modifier = Modifier.fillMaxWidth().height(200.dp).systemGestureExclusion { Rect(0f, 0f, it.size.width.toFloat(), it.size.height.toFloat()) })
                // Label is measured unconstrained and rotated -90° to run along the bar.
                Text("Bấm để đóng bảng", color = Color.White.copy(alpha = 0.45f), fontSize = (31f / LocalDensity.current.fontScale).sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1, modifier = Modifier.layout { m, _ -> val p = m.measure(Constraints()); layout(p.height, p.width) { p.placeWithLayer((p.width - p.height) / -2, (p.width - p.height) / 2) { rotationZ = -90f } } })
            }
        }
    }
}
