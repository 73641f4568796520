/*
 * Shows a full-screen dialog that lists projects and conversations as an indented, collapsible
 * parent-child tree and lets the user reorder and re-parent its entries. The store's tree,
 * read-only flag and note are collected as state and, with projects and convs, resolved into a
 * flat node list; a second resolve against the set of open keys gives the rows actually drawn.
 * Each row can be dragged when the store is not read-only, expanded or collapsed, or given a gear
 * panel whose arrow buttons run store-backed step actions. Open keys, the gear key, drag and hover
 * keys and per-row bounds are shared state that the row handlers read and write.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ProjectManConfig
import com.selvalio.ags.data.ProjectManNode
import com.selvalio.ags.data.ProjectManResolver
import com.selvalio.ags.data.TreeProjectStore

// MARK: - TreeProjectSheet
//
// Cửa sổ quản lý dự án dạng cây cha-con (chế độ "Tree project").
// Kéo thả để sắp xếp; thả vào một dự án để biến thành dự án con.

@Composable
fun TreeProjectSheet(
    store: TreeProjectStore,
    projects: List<AGSProject>,
    convs: List<AGSConversation>,
    session: AGSSession,
    focusKey: String? = null,
    onClose: () -> Unit,
) {
    // Each collected flow triggers recomposition when the store emits, so the list follows store
    // changes made by the drag and arrow actions.
    val tree by store.tree.collectAsState()
    val readOnly by store.readOnly.collectAsState()
    val note by store.note.collectAsState()
    val tap = rememberTapHaptic()

    // Resolved again only when tree, projects or convs change, because those are the remember
    // keys; the layout is always TREE here.
    val all: List<ProjectManNode> = remember(tree, projects, convs) {
        ProjectManResolver.nodes(
            ProjectManConfig(ProjectManConfig.Layout.TREE, true),
            projects,
            convs,
            tree,
        )
    }
    // Khoá các node đang mở.
    val openState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Delegating through openState means the handlers that receive openState and this local
    // variable change the same MutableState.
    var open by openState
    // Holds the key of the single row whose arrow panel is shown; a row's panel is open only when
    // its key equals this value, so opening one panel closes any other.
    val gearKeyState = remember { mutableStateOf(focusKey) }
    var gearKey by gearKeyState
    // Guards the initial expansion so that it runs once; later emissions of all do not reopen
    // nodes the user has collapsed.
    var started by remember { mutableStateOf(false) }
    // Trạng thái kéo: khoá hàng đang kéo và khoá hàng đang lơ lửng bên dưới.
    val draggingKey = remember { mutableStateOf<String?>(null) }
    // draggingKey makes the dragged row half transparent and hoverKey tints the row under the
    // finger; rowBounds maps each key to a pair of floats recorded per row for the drag handler.
    val hoverKey = remember { mutableStateOf<String?>(null) }
    // Hình chữ nhật mỗi hàng, theo khoá.
    val rowBounds = remember { mutableStateMapOf<String, Pair<Float, Float>>() }

    // Lần đầu có dữ liệu: mở mọi node có con và chọn sẵn node được focus.
    LaunchedEffect(all) {
        // The effect is keyed on all, so an empty first emission is skipped and the setup waits
        // for the first non-empty list.
        if (!started && all.isNotEmpty()) {
            started = true
            // Every node that has children starts open, so the whole tree is expanded on first
            // display.
            open = all.filter { it.hasChildren }.map { it.key }.toSet()
            if (focusKey != null) gearKey = focusKey
        }
    }

    // Đóng cửa sổ → báo các danh sách dự án đọc lại cây.
    DisposableEffect(Unit) { TreeProjectDisposable() }

    // The dialog content gets its own theme built from the default dark or light scheme, chosen by
    // the system setting.
    val sysScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
    // Turning off the platform width and decorFitsSystemWindows lets the dialog fill the screen,
    // which is why the column below adds status bar padding.
    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
    MaterialTheme(colorScheme = sysScheme) {
    Surface(modifier = Modifier.fillMaxSize().testTag("màn Quản lý dự án"), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Header.
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Quản lý dự án - Project manager", fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Closing from this button and dismissing the dialog both end in onClose.
                TextButton(onClick = { tap(); onClose() }) { Text("Đóng") }
            }
            HorizontalDivider()

            // Recomputed whenever open changes, so expanding or collapsing a node reshapes the
            // list.
            val visible = remember(all, open) { ProjectManResolver.visible(all, open) }
            LazyColumn(modifier = Modifier.fillMaxSize().padding(bottom = 24.dp)) {
                // Gợi ý cách sắp xếp + ghi chú của store.
                item(key = "tp-hint") {
                    Column(modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp)) {
                        // In read-only mode the hint says the device belongs to another account
                        // and editing hints are replaced.
                        val hint = if (readOnly)
                            "Máy này thuộc tài khoản khác — chỉ xem."
                        else "Kéo thả để sắp xếp (thả vào dự án = làm con). Hoặc bấm ⚙ rồi dùng 4 mũi tên."
                        Text(hint, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // The store note is shown only when it is non-blank and editing is
                        // allowed; the blank check also guarantees the value is non-null for the
                        // !! below.
                        if (!note.isNullOrBlank() && !readOnly) {
                            Text(note!!, fontSize = 11.sp, color = Color(0xFFFF9F0A),
                                modifier = Modifier.padding(top = 2.dp))
                        }
                    }
                }
                // With no rows, an empty-state message appears below the hint.
                if (visible.isEmpty()) {
                    item(key = "tp-empty") {
                        Text("Chưa có dự án hay cuộc trò chuyện nào",
                            color = Color(0xFF888888), fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp))
                    }
                }
                // Rows are keyed by node.key so each row keeps its identity across reorders;
                // LazyColumn rejects duplicate keys, so node keys must be unique and differ from
                // the two fixed item keys.
                items(visible, key = { it.key }) { node ->
                    val isOpen = node.key in open
                    val gearOn = gearKey == node.key
                    // Bounds are recorded for every row, but the drag gesture is attached only
                    // when editable; it is keyed on node.key and visible so it restarts with the
                    // current list. Start indent is 14 + depth × 18 dp, for example 50 dp at depth
                    // 2.
                    Column(modifier = Modifier.fillMaxWidth()
                        .onGloballyPositioned(RowBoundsRecorder(rowBounds, node))
                        .background(if (hoverKey.value == node.key) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent)
                        .alpha(if (draggingKey.value == node.key) 0.5f else 1f)
                        .then(if (readOnly) Modifier else Modifier.pointerInput(node.key, visible) {
                            // The drag handler receives the shared drag, hover, bounds and open
                            // states plus the visible list and store.
                            dragToReorder(tap, node, rowBounds, draggingKey, visible, store, hoverKey, openState)
                        })
                        .padding(start = (14 + node.depth * 18).dp, end = 8.dp, top = 4.dp, bottom = 4.dp)
                        .testTag("hàng ${node.title}")) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Only nodes with children get a chevron; others get an empty 22 dp
                            // box so titles stay aligned across depths.
                            if (node.hasChildren) Icon(if (isOpen) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
                                if (isOpen) "Thu gọn" else "Mở", Modifier.size(22.dp).clickable(onClick = ToggleNodeOpen(tap, isOpen, node, openState)))
                            else Box(Modifier.size(22.dp))
                            // Project nodes show a folder icon; other nodes show the agent avatar.
                            if (node.isProject) Icon(Icons.Default.Folder, null, Modifier.size(20.dp), tint = Color(0xFF0A84FF))
                            else AgentAvatar(node.agentId, 20.dp)
                            Text(node.title, modifier = Modifier.weight(1f), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The gear is hidden in read-only mode; the 7 dp padding inside the 34
                            // dp clickable leaves a 20 dp icon with a larger touch area.
                            if (!readOnly) Icon(Icons.Default.Settings, "Cấu hình ${node.title}",
                                Modifier.size(34.dp).clickable(onClick = ToggleGearAction(tap, gearOn, node, gearKeyState)).padding(7.dp))
                        }
                        // Requires both the matching gear key and editable mode, so a focused row
                        // shows no panel while read-only.
                        if (gearOn && !readOnly) Row(modifier = Modifier.padding(start = 30.dp, top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            TreeArrowButton(Icons.Default.ArrowUpward, "Lên", true, StepUpAction(store, node, tap, openState))
                            TreeArrowButton(Icons.Default.ArrowDownward, "Xuống", true, StepDownAction(store, node, tap, openState))
                            // Stepping out is disabled for top-level nodes, which have no
                            // parentKey; the other arrows are always enabled.
                            TreeArrowButton(Icons.AutoMirrored.Filled.ArrowBack, "Ra ngoài", node.parentKey != null, TreeProjectStepLeft(store, node, tap, openState))
                            TreeArrowButton(Icons.AutoMirrored.Filled.ArrowForward, "Vào dự án trên", true, TreeProjectStepRight(store, node, tap, openState))
                            // The settings button appears only for a project node whose rawId
                            // matches a project in the list.
                            projects.firstOrNull { node.isProject && it.id == node.rawId }?.let { p ->
                                TextButton(onClick = TreeProjectOpenProject(tap, p, store), content = ComposableSingletonsTreeProjectSheetKt.projectSettingsLabel)
                            }
                        }
                    }
                }
            }
        }
    }
    }
    }
}

/**
 * Draws a 42 × 38 dp rounded tile for the gear panel; when disabled the background drops to 35 %,
 * the border to 15 % and the icon to 30 % alpha, and clickable ignores taps.
 */
@Composable
private fun TreeArrowButton(
    icon: ImageVector,
    desc: String, enabled: Boolean, onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.size(width = 42.dp, height = 38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (enabled) MaterialTheme.colorScheme.surfaceVariant
                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
            .border(0.8.dp, MaterialTheme.colorScheme.outline.copy(alpha = if (enabled) 0.4f else 0.15f),
                RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon stays 18 dp, centred in the tile by the Box content alignment.
        Icon(icon, desc, modifier = Modifier.size(18.dp),
            tint = if (enabled) MaterialTheme.colorScheme.onSurface
                   else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
    }
}
