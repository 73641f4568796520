/*
 * Shows a chat branch's memory as a full-screen dialog with two views: a collapsible topic tree
 * with a search field, or the detail of one topic with its summary and paged entries. Each entry
 * point owns the UI state (query, expanded ids, open action, detail topic, toast) and passes it,
 * with setters, into MemoryTreeContent. That function reads loading, error, topics, hits and
 * entries from MemoryTreeModel and calls its suspend loaders from coroutines. Long-pressing a row
 * opens a menu that yields a TopicAction. TopicActionSheet then collects input and calls addChild,
 * update or deleteBranch on the model.
 */
package com.selvalio.ags.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NoFlash
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.ui.theme.dialogStatusPadding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Secondary grey used for placeholders, descriptions, counts and icons; it and Ter are internal,
 * so other files in this module can share them.
 */
internal val Sec = Color(0xFF8E8E93)
private val Gray2 = Color(0xFF8E8E93)
private val Yellow = Color(0xFFFFD60A)
internal val Ter = Color(0xFF636366)

/**
 * Entry point that builds its own MemoryTreeModel from a session and target, with optional DEBUG
 * seeding from the hosting Activity's intent extras.
 */
@Composable
fun MemoryTreeSheet(
    session: AGSSession,
    target: ConvTarget,
    mockMode: Boolean = false,
    onDismiss: () -> Unit,
) {
    // The Activity cast below only succeeds when this context is an Activity; otherwise
    // activityIntent is null and every debug seed is skipped.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on cacheKey and mockMode, so switching either builds a new model, and
    // LaunchedEffect(model) below then loads it again.
    val model = remember(target.cacheKey, mockMode) { MemoryTreeModel(ctx, session, target, mockMode) }

    // Debug seeds (DEBUG builds only).
    val activityIntent = (ctx as? android.app.Activity)?.intent
    // In release builds the query always starts empty; in DEBUG an absent extra also yields an
    // empty string through orEmpty().
    var query by remember {
        mutableStateOf(if (BuildConfig.DEBUG) activityIntent?.getStringExtra("ags.debug.seedMemTreeQuery").orEmpty() else "")
    }
    // Ids of topics whose children are shown in the tree; flatten only descends into ids in this
    // set.
    var expanded by remember { mutableStateOf(setOf<String>()) }
    // When non-null, TopicActionSheet is shown on top of the dialog; it is reset to null when that
    // sheet finishes or is dismissed.
    var actionTopic by remember { mutableStateOf<TopicAction?>(null) }
    // When non-null, the dialog shows TopicDetail instead of the tree, and Back returns to the
    // tree rather than closing.
    var detailTopic by remember { mutableStateOf<MemTopic?>(null) }
    // Short message shown near the top of the sheet and cleared by the timer effect below.
    var toast by remember { mutableStateOf<String?>(null) }
    // Editing stays enabled whether or not the server can be called.
    val canEdit = session.canCallServer || true

    // Load on mount.
    LaunchedEffect(model) { model.load() }

    // Debug seeds for the detail view and the expanded root topics.
    LaunchedEffect(model.topics) {
        // This effect runs again each time model.topics changes, but the null and empty checks
        // make each seed apply only once, so later loads don't override what the user changed.
        if (BuildConfig.DEBUG && model.topics.isNotEmpty()) {
            val intent = activityIntent ?: return@LaunchedEffect
            if (detailTopic == null && intent.getBooleanExtra("ags.debug.seedMemTreeDetail", false)) {
                // Picks the first root topic (no parentId); if there is none, it falls back to the
                // first topic, which exists because the list was checked non-empty.
                detailTopic = model.topics.firstOrNull { it.parentId == null } ?: model.topics.first()
            }
            if (expanded.isEmpty() && (intent.getBooleanExtra("ags.debug.seedMemTree", false) ||
                    intent.getBooleanExtra("ags.debug.openMemoryTree", false))) {
                // Expands only roots that have children, so the set holds no ids that would have
                // no visible effect.
                expanded = model.topics.filter { it.parentId == null && model.hasChildren(it) }.map { it.id }.toSet()
            }
        }
    }

    // Debounced search.
    LaunchedEffect(query) {
        // Each change of query cancels the previous run of this effect, so model.search receives
        // only a query that stayed unchanged for 250 ms; typing "abc" quickly causes one search
        // for "abc", and clearing the field searches for "".
        kotlinx.coroutines.delay(250)
        model.search(query)
    }

    // Toast auto-dismiss.
    LaunchedEffect(toast) {
        // A new toast text restarts the 2.4 s timer. Setting the same string again does not change
        // the state, so the running timer continues unchanged.
        if (toast != null) { kotlinx.coroutines.delay(2400); toast = null }
    }

    // The lambda reads detailTopic when it is called, not when it is created, so Back always sees
    // the current view even though it is only rebuilt when onDismiss changes.
    val dismiss = remember(onDismiss) {
        { if (detailTopic != null) { detailTopic = null } else { onDismiss() } }
    }

    // usePlatformDefaultWidth = false plus decorFitsSystemWindows = false let the content fill the
    // whole screen, with status padding applied inside by dialogStatusPadding.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        MemoryTreeContent(model, detailTopic, { detailTopic = it }, toast, { toast = it }, scope,
            canEdit, onDismiss, actionTopic, { actionTopic = it }, query, { query = it }, expanded, { expanded = it })
    }

    // Copied to a local so the smart cast to non-null holds for the call.
    val action = actionTopic
    if (action != null) {
        TopicActionSheet(model, action) { actionTopic = null }
    }
}

/**
 * Sheet toàn màn hình hiển thị cây bộ nhớ của nhánh chat: tìm kiếm, kéo để làm mới,
 * mở chi tiết topic. Back khi đang ở detail => quay về tree.
 */
@Composable
fun MemoryTreeSheet(
    model: MemoryTreeModel,
    canEdit: Boolean,
    onDismiss: () -> Unit,
    isTagBound: (MemTopic) -> Boolean,
    onOpenGain: (messageId: String) -> Unit,
) {
    // Mọi state được gán lại (`= X`) để snapshot báo cho reader; `expanded` là Set
    // bất biến, thay bằng Set mới mỗi lần đổi.
    var query by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf<Set<String>>(emptySet()) }
    var action by remember { mutableStateOf<TopicAction?>(null) } // ActionSheet đang mở
    var detail by remember { mutableStateOf<MemTopic?>(null) }    // topic đang xem chi tiết
    var toast by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Same Back rule as the other entry point: a pressed Back leaves the detail view first and
    // closes the sheet only from the tree.
    Dialog(
        onDismissRequest = {
            // Back đang ở detail => pop về tree, KHÔNG close sheet.
            if (detail != null) detail = null else onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The caller supplies the model and canEdit here; all view state stays local to this
        // composable.
        MemoryTreeContent(model, detail, { detail = it }, toast, { toast = it }, scope,
            canEdit, onDismiss, action, { action = it }, query, { query = it }, expanded, { expanded = it })
    }
    // Finishing the action sheet clears action, which removes it from composition.
    action?.let { a -> TopicActionSheet(model, a) { action = null } }
}

/** Nội dung sheet cây bộ nhớ: cây (tìm, kéo làm mới, mở nhánh) hoặc chi tiết một nhánh. */
@Composable
private fun MemoryTreeContent(
    model: MemoryTreeModel,
    detail: MemTopic?, setDetail: (MemTopic?) -> Unit,
    toast: String?, setToast: (String?) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    canEdit: Boolean, onDismiss: () -> Unit,
    action: TopicAction?, setAction: (TopicAction?) -> Unit,
    query: String, setQuery: (String) -> Unit,
    expanded: Set<String>, setExpanded: (Set<String>) -> Unit,
) {
        // Full-screen nền đen, thanh hệ thống tối.
        DarkDialogBars(android.graphics.Color.BLACK)
        // Black background under both views; the toast Text below is drawn last in this Box, so it
        // sits above whichever view is showing.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val d = detail
            if (d != null) {
                // Detail replaces the whole tree column, including the header and search field,
                // while it is open.
                TopicDetail(model = model, topic = d, onBack = { setDetail(null) }, onToast = { setToast(it) })
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().dialogStatusPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Header: nút thêm nhánh gốc · tên nhánh · nút "Xong" ở PHẢI.
                    Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.TopStart) {
                        // Opens the action sheet for a new root topic (AddChild with a null
                        // parent); the click is ignored while canEdit is false.
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = "Thêm nhánh gốc",
                            tint = AgsColors.blue,
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(start = 16.dp)
                                .size(26.dp)
                                .clickable(enabled = canEdit) { setAction(TopicAction.AddChild(null)) },
                        )
                        // Horizontal padding of 72 dp keeps a long branch name clear of the corner
                        // buttons and ellipsizes it.
                        Text(
                            model.branchName,
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                            modifier = Modifier.align(Alignment.Center).padding(horizontal = 72.dp),
                        )
                        // "Xong" calls onDismiss directly, so it closes the sheet without going
                        // through the Back logic.
                        Text(
                            "Xong",
                            color = AgsColors.blue,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.align(Alignment.CenterEnd).clickable(onClick = onDismiss)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                    // Thanh tìm kiếm dạng pill xám #1C1C1E.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF1C1C1E))
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                    ) {
                        // Only updates the query; the search itself is triggered by the debounced
                        // effect owned by the caller.
                        androidx.compose.foundation.text.BasicTextField(
                            value = query,
                            onValueChange = setQuery,
                            textStyle = androidx.compose.ui.text.TextStyle(
                                color = Color.White, fontSize = 16.sp),
                            cursorBrush = androidx.compose.ui.graphics.SolidColor(
                                Color.White),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            decorationBox = { inner ->
                                if (query.isEmpty()) Text("Tìm trong bộ nhớ", color = Sec, fontSize = 16.sp)
                                inner()
                            },
                        )
                    }

                    // A pull launches model.load() without awaiting it, and the lambda returns
                    // Unit explicitly because onRefresh expects a Unit result rather than the Job.
                    PullToRefreshBox(
                        isRefreshing = false,
                        onRefresh = {
                            scope.launch { model.load() }
                            Unit
                        },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    ) {
                        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                            // Trạng thái đang tải / lỗi / rỗng.
                            if (model.loading && model.topics.isEmpty()) item(content = ComposableSingletonsMemoryTreeSheet.treeLoadingRow)
                            // An error row appears above the list content; it does not hide
                            // existing topics or hits.
                            model.error?.let { err -> item { Text(err, color = AgsColors.orange, fontSize = 16.sp, modifier = Modifier.padding(vertical = 12.dp)) } }
                            // The empty message needs all three conditions, so it never shows
                            // during a load or alongside an error.
                            if (model.error == null && !model.loading && model.topics.isEmpty()) item(content = ComposableSingletonsMemoryTreeSheet.emptyTreeRow)

                            // Any non-empty query replaces the tree with search results, even
                            // while the debounce has not yet fired.
                            if (query.isNotEmpty()) {
                                if (model.searching) item(content = ComposableSingletonsMemoryTreeSheet.searchingRow)
                                // The no-match row requires at least 2 characters, so a single
                                // typed character shows an empty list instead of the message.
                                if (!model.searching && model.hits.isEmpty() && query.length >= 2)
                                    item(content = ComposableSingletonsMemoryTreeSheet.noSearchMatchRow)
                                // key = key của hit ⇒ item identity ổn định.
                                items(model.hits, key = { it.key }) { hit ->
                                    HitRow(hit) { model.topics.firstOrNull { it.id == hit.topicId }?.let(setDetail) }
                                }
                            } else {
                                // Cây được làm phẳng theo các nhánh đang mở.
                                val flat = flatten(model, null, 0, expanded)
                                // Keys are topic ids, so each id must occur once in the flattened
                                // list for LazyColumn keys to stay unique.
                                items(flat, key = { it.first.id }) { row ->
                                    val t = row.first
                                    // The toggle builds a new Set (minus or plus the id) because
                                    // the set is immutable; row menu actions are dropped while
                                    // editing is off.
                                    TopicRow(model, t, row.second, t.id in expanded,
                                        { setExpanded(if (t.id in expanded) expanded - t.id else expanded + t.id) },
                                        { setDetail(t) }, { a -> if (canEdit) setAction(a) }
                                    ) { msg -> setToast(msg) }
                                }
                            }
                        }
                    }
                }
            }

            // Toast ở phía trên của sheet.
            toast?.let { t ->
                Text(
                    t,
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 90.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFF2C2C2E))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }

        }

}

/** Đệ quy flatten cây: mỗi topic kèm độ sâu, con chỉ được thêm khi nhánh đang mở. */
fun flatten(
    model: MemoryTreeModel,
    parent: String?,
    depth: Int,
    expanded: Set<String>,
): List<Pair<MemTopic, Int>> {
    // Returns the visible rows depth-first with their depth. Example: roots A and B, A expanded
    // with child A1, gives [(A,0),(A1,1),(B,0)]. Collapsed children are never visited.
    val children = model.children(parent)
    return children.flatMap { t ->
        val row = t to depth
        val nested = if (expanded.contains(t.id)) flatten(model, t.id, depth + 1, expanded) else emptyList()
        // Each topic is placed before its expanded subtree, which keeps parent-then-children order
        // in the list.
        listOf(row) + nested
    }
}

/**
 * Writes a plain-text clip with the label "AGSMem", replacing the current primary clip.
 */
private fun copyText(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("AGSMem", text))
}

// ════════════════════════════════════════════════════════════════════
// TOPIC ROW
// ════════════════════════════════════════════════════════════════════

@Composable
fun TopicRow(
    model: MemoryTreeModel,
    t: MemTopic,
    depth: Int,
    isOpen: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onAction: (TopicAction) -> Unit,
    onToast: (String) -> Unit,
) {
    // Context and haptic handle are captured here because the menu callbacks run outside
    // composition.
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val hasKids = model.hasChildren(t)
    // The MutableState itself is kept as well as the delegated var, so TopicRowMenuContent can
    // close the menu by writing to it.
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState

    Box {
    // A tap opens the detail view; a long press gives haptic feedback and opens the row menu.
    // Expanding is only on the toggle glyph, not the row.
    Row(
        Modifier.fillMaxWidth().combinedClickable(
            onClick = onOpen,
            onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); menu = true }
        ).padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indent grows 14 dp per level: depth 2 gives a 28 dp spacer.
        Box(Modifier.width((depth * 14).dp))
        // Leaf rows get an empty 24 dp box in place of the toggle, so icons and names line up
        // across rows.
        if (hasKids) {
            Text(if (isOpen) "⊟" else "⊞", color = Gray2, fontSize = 20.sp,
                modifier = Modifier.width(24.dp).clickable(onClick = onToggle),
                textAlign = TextAlign.Center)
        } else Box(Modifier.width(24.dp))
        Icon(
            if (hasKids) Icons.Filled.Folder else Icons.Filled.Description,
            null, modifier = Modifier.size(20.dp),
            tint = if (hasKids) Yellow else Sec
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t.name,
                    color = Color.White,
                    fontWeight = if (depth == 0) FontWeight.SemiBold else FontWeight.Normal,
                    fontSize = 17.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false))
                // A positive sysKind adds a lock icon; a null sysKind counts as 0.
                if ((t.sysKind ?: 0) > 0) Icon(Icons.Filled.Lock, null, tint = Ter, modifier = Modifier.size(12.dp))
            }
            // The double-bang on the next line is backed by the isNullOrEmpty check in this
            // condition.
            if (!t.description.isNullOrEmpty()) {
                Text(t.description!!, color = Sec, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // unseen badge (red)
        if (model.unseenCount(t) > 0) {
            // The red badge shows model.unseenCount(t) only when positive; the grey number after
            // it is model.count(t), also hidden at 0.
            Text("${model.unseenCount(t)}",
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(CircleShape).background(Color.Red)
                    .padding(horizontal = 6.dp, vertical = 2.dp))
        }
        // count
        if (model.count(t) > 0) {
            Text("${model.count(t)}", color = Sec, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Chi tiết nhánh", tint = Sec, modifier = Modifier.size(18.dp))
    }
    // Long-press → DropdownMenu anchored at the row
    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
        // Anchored to the row because the DropdownMenu is a sibling of the Row inside the same
        // Box.
        TopicRowMenuContent(ctx, model, t, haptic, onToast, onAction, menuState)
    }
    } // Box
}

// Dropdown-menu content for a topic row. Every item closes the menu before acting.
// copyText(ctx, text) is declared elsewhere in this file.

@Composable
private fun ColumnScope.TopicRowMenuContent(
    ctx: Context, model: MemoryTreeModel, t: MemTopic,
    haptic: HapticFeedback,
    onToast: (String) -> Unit, onAction: (TopicAction) -> Unit,
    menu: MutableState<Boolean>,
) {
    // Copies model.copyPath(t) to the clipboard, gives haptic feedback and shows a toast, all
    // after closing the menu.
    DropdownMenuItem(text = { Text("Cao chep duong dan nhanh") }, leadingIcon = { Icon(Icons.Default.ContentCopy, null, Modifier.size(18.dp)) }, onClick = {
        menu.value = false
        copyText(ctx, model.copyPath(t))
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onToast("Đã chép đường dẫn nhánh")
    })
    // Adding a child is offered for every topic, system or not.
    DropdownMenuItem(text = { Text("Them nhanh con") }, leadingIcon = { Icon(Icons.Default.CreateNewFolder, null, Modifier.size(18.dp)) }, onClick = { menu.value = false; onAction(TopicAction.AddChild(t)) })
    // Rename is hidden for topics where isSystem is true; config stays available for them.
    if (!t.isSystem) DropdownMenuItem(text = { Text("Doi ten") },
        leadingIcon = { Icon(Icons.Default.Edit, null, Modifier.size(18.dp)) },
        onClick = { menu.value = false; onAction(TopicAction.Rename(t)) })
    DropdownMenuItem(text = { Text("Cau hinh nhanh") }, leadingIcon = { Icon(Icons.Default.Tune, null, Modifier.size(18.dp)) }, onClick = { menu.value = false; onAction(TopicAction.Config(t)) })
    // Both delete items are hidden for topics where isSystem is true.
    if (!t.isSystem) {
        // Passes true as the second argument; TopicActionSheet reads preferMove to preselect
        // Cach.Chuyen, while the item below uses the default and starts on Cach.Thung.
        DropdownMenuItem(text = { Text("Xoa") },
            leadingIcon = { Icon(Icons.Default.Delete, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) },
            onClick = { menu.value = false; onAction(TopicAction.Delete(t, true)) })
        DropdownMenuItem(text = { Text("Xoa (khong gan co)") },
            leadingIcon = { Icon(Icons.Default.NoFlash, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error) },
            onClick = { menu.value = false; onAction(TopicAction.Delete(t)) })
    }
}

/**
 * Opt-in is needed for the Material 3 segmented button row used for the tab switch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopicDetail(
    model: MemoryTreeModel,
    topic: MemTopic,
    onBack: () -> Unit,
    onToast: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tab 0 is the summary and tab 1 the entry list; a topic with a null or empty snap opens on
    // the entries. The value is remembered without a key, so it is not reset if the topic changes
    // while composed.
    var tab by remember { mutableStateOf(if (topic.snap.isNullOrEmpty()) 1 else 0) }
    var openEntry by remember { mutableStateOf<MemEntry?>(null) }
    // Entries load the first time this topic id is shown and again when the id changes.
    LaunchedEffect(topic.id) { model.loadEntries(topic) }
    Column(Modifier.fillMaxSize().dialogStatusPadding()) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            Icon(
                Icons.Default.ArrowBack, "Quay lại", tint = AgsColors.blue,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp).size(24.dp)
                    .clickable { onBack() })
            Text(
                topic.name, color = Color.White,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 72.dp))
        }
        // Labels by index: 0 summary, 1 all entries; itemShape uses the index and count to round
        // only the outer ends.
        val snapOpts = listOf("Tóm tắt", "Tất cả bản ghi")
        SingleChoiceSegmentedButtonRow(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            snapOpts.forEachIndexed { i, it ->
                SegmentedButton(
                    selected = tab == i, onClick = { tab = i },
                    shape = SegmentedButtonDefaults.itemShape(i, snapOpts.size),
                    label = { Text(it) },
                )
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            // topicList adds its items straight into this LazyColumn's scope, so entries scroll
            // with the same list.
            topicList(model, topic, tab, !topic.snap.isNullOrEmpty(), { openEntry = it }, scope, this)
        }
    }
    // Dialog showing the opened entry, closed with "Đóng".
    openEntry?.let { e ->
        FormDialog("#${e.id}", { openEntry = null }, "Đóng") {
            // Rendered inside FormDialog's scrolling column; the dialog title is the entry id
            // prefixed with "#".
            topicEntry(e, ctx, onToast)
        }
    }
}

/**
 * Plain (non-composable) helper that adds items to the given LazyListScope; the composable content
 * lives inside each item lambda.
 */
private fun topicList(
    model: MemoryTreeModel,
    topic: MemTopic,
    tab: Int,
    hasSnap: Boolean,
    onOpen: (MemEntry) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    list: LazyListScope,
) = with(list) {
    // Tab 0 shows the snap text, selectable, or a placeholder when hasSnap is false.
    if (tab == 0) {
        // BẢN TÓM
        item {
            if (hasSnap) {
                SelectionContainer {
                    Text(
                        topic.snap!!,
                        color = Color.White,
                        fontSize = 16.sp,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }
            } else {
                Text(
                    "Nhánh này chưa có bản tóm.",
                    color = Sec,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(vertical = 12.dp)
                )
            }
        }
    } else {
        // BẢN GHI — đổ thẳng vào LazyColumn ngoài
        val rows = model.entries[topic.id].orEmpty()
        // Rows are read from model.entries by topic id, and an absent key is treated as an empty
        // list.
        val loading = topic.id in model.entryLoading
        item {
            Text(
                "Bản ghi" + if (model.count(topic) > 0) " · ${model.count(topic)}" else "",
                color = Sec,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
            )
        }
        // With no rows yet, either a loading row or an empty message shows, never both; once rows
        // exist, neither shows, even during a further load.
        if (rows.isEmpty() && loading) item(content = ComposableSingletonsMemoryTreeSheet.treeLoadingRow)
        if (rows.isEmpty() && !loading) item { Text("Chưa có bản ghi nào.", color = Sec, fontSize = 16.sp, modifier = Modifier.padding(vertical = 12.dp)) }
        // Each entry row shows an optional time, an optional prompt and the answer, truncated to 2
        // and 3 lines; tapping opens the full entry in a dialog.
        items(rows, key = { it.id }) { e ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(e) }
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The date is dropped when the entry has no time.
                e.created?.let { Text("📅 ${java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.US).format(java.util.Date((it * 1000).toLong()))}", color = Sec, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                // The created value is taken as seconds and multiplied by 1000 for Date; the
                // format uses Locale.US with the device's default time zone.
                if (!e.prompt.isNullOrEmpty()) Text(
                    "📌 \"${e.prompt}\"",
                    color = Sec,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // A null answer is shown as an empty line rather than skipped.
                Text(e.answer.orEmpty(), color = Color.White, fontSize = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            HorizontalDivider()
        }
        // A non-null cursor in nextBefore for this topic is what shows "Xem thêm"; once the model
        // clears it, the button disappears.
        if (model.nextBefore[topic.id] != null) {
            item {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp), contentAlignment = Alignment.Center
                ) {
                    // The click handler is remembered per scope, model and topic, so the same
                    // lambda instance is reused across recompositions.
                    val onLoadMore = remember(scope, model, topic) { { launchTopicAction(scope, model, topic) } }
                    Text("Xem thêm", color = com.selvalio.ags.ui.theme.AgsColors.blue, fontSize = 17.sp,
                        modifier = Modifier
                            .clickable(onClick = onLoadMore)
                            .padding(8.dp))
                }
            }
        }
    }
}

/** Chạy tác vụ của chủ đề trong một coroutine của [scope]. */
private fun launchTopicAction(scope: CoroutineScope, model: MemoryTreeModel, topic: MemTopic) {
  // Fire-and-forget: the returned Job is not kept, so repeated taps can start overlapping loads.
  scope.launch { runTopicAction(model, topic) }
}

/** Một bản ghi: nút copy ở góc trên-phải, prompt đậm trắng, câu trả lời selectable. */
@Composable
private fun topicEntry(
  e: MemEntry,
  ctx: Context,
  onToast: (String) -> Unit,
) {
  // Góc trên-phải: nút copy, một chạm chép cả bản ghi "prompt\n\nanswer".
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.End,
    verticalAlignment = Alignment.Top,
  ) {
    // Copies the whole entry via copyEntry and shows a toast; the copy icon sits alone,
    // right-aligned above the text.
    Icon(
      imageVector = Icons.Default.ContentCopy,
      contentDescription = "Chép",
      modifier = Modifier.size(22.dp).clickable { copyEntry(ctx, e, onToast) },
      tint = AgsColors.blue,
    )
  }
  // prompt: đậm trắng; answer: selectable.
  e.prompt?.takeIf { it.isNotEmpty() }?.let {
    // The prompt is shown only when non-empty; unlike the list row, it is full length here.
    Text(
      it,
      color = androidx.compose.ui.graphics.Color.White,
      fontSize = 17.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
  // Only the answer is selectable.
  e.answer?.let { a ->
    SelectionContainer {
      Text(a, color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp)
    }
  }
}

/** Chép riêng một bản ghi ("prompt\n\nanswer") vào clipboard. */
private fun copyEntry(
  ctx: Context,
  e: MemEntry,
  onToast: (String) -> Unit,
) {
  // Null parts are dropped before joining. A prompt and answer give "prompt\n\nanswer", and only
  // an answer gives just the answer.
  val text = listOfNotNull(e.prompt, e.answer).joinToString("\n\n")
  copyText(ctx, text)
  onToast("Đã chép bản ghi")
}

/** Tác vụ của chủ đề: nạp trang bản ghi kế tiếp (cũ hơn). */
private suspend fun runTopicAction(model: MemoryTreeModel, topic: MemTopic) = model.loadEntries(topic, more = true)

/** Một kết quả tìm: đoạn khớp, nguồn và nhánh; chạm để mở nhánh. */
@Composable
private fun HitRow(hit: MemHit, onOpen: () -> Unit) {
  // The whole row is the tap target; the caller decides what opening a hit means.
  Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 9.dp)) {
    Text(hit.doan.orEmpty(), color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    // Null topic or nguon values are omitted, so the separator appears only when both are present.
    Text(listOfNotNull(hit.topic, hit.nguon).joinToString(" · "), color = Sec, fontSize = 12.sp)
  }
}

/** Hộp thoại có tiêu đề, nội dung cuộn và một nút đóng. */
@Composable
private fun FormDialog(title: String, onDismiss: () -> Unit, closeLabel: String, content: @Composable ColumnScope.() -> Unit) {
  // The close button and an outside tap both call onDismiss; the body scrolls, so long entries
  // fit.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss) { Text(closeLabel) } },
    title = { Text(title) },
    text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
  )
}

/** Tác vụ một nhánh: thêm nhánh con, đổi tên, sửa mô tả, xoá (vào thùng, chuyển, gộp, xoá hẳn). */
@Composable
private fun TopicActionSheet(model: MemoryTreeModel, action: TopicAction, onDone: () -> Unit) {
  // This scope belongs to the sheet, so launched saves are cancelled when the sheet leaves
  // composition.
  val scope = rememberCoroutineScope()
  val haptic = LocalHapticFeedback.current
  var busy by remember { mutableStateOf(false) }
  var err by remember { mutableStateOf<String?>(null) }
  // Keyed on action, so opening a different action resets the field: Rename starts from the
  // current name, Config from the description, AddChild from empty.
  val text = remember(action) {
    mutableStateOf(when (action) {
      is TopicAction.Rename -> action.t.name
      is TopicAction.Config -> action.t.description.orEmpty()
      else -> ""
    })
  }
  // Initial delete mode: Cach.Chuyen when preferMove is set, Cach.Thung otherwise.
  val cach = remember(action) { mutableStateOf(if (action is TopicAction.Delete && action.preferMove) Cach.Chuyen else Cach.Thung) }
  // Selected destination topic id for Cach.Chuyen and Cach.Gop; empty means none has been picked.
  val dest = remember(action) { mutableStateOf("") }
  val title = when (action) {
    is TopicAction.AddChild -> action.parent?.let { "Thêm nhánh con vào ${it.name}" } ?: "Thêm nhánh gốc"
    is TopicAction.Rename -> "Đổi tên nhánh"
    is TopicAction.Config -> "Cấu hình ${action.t.name}"
    is TopicAction.Delete -> "Xoá ${action.t.name}"
  }
  // Shared by the confirm button; every branch runs in a coroutine so the model's suspend calls
  // don't block the UI.
  val run: () -> Unit = {
    scope.launch {
      // Delete is handed to deleteBranch with setters for busy and err, so it manages those two
      // states itself instead of using the try block below.
      if (action is TopicAction.Delete) {
        deleteBranch({ busy = it }, { err = it }, model, action.t, haptic, onDone, cach, dest)
        return@launch
      }
      // Clears the previous error and marks busy before the call, which disables the confirm
      // button until it finishes.
      busy = true; err = null
      // Name and description are trimmed before saving; an empty trimmed description is still
      // sent.
      try {
        when (action) {
          is TopicAction.AddChild -> model.addChild(action.parent?.id, text.value.trim())
          is TopicAction.Rename -> model.update(action.t.id, mapOf("name" to text.value.trim()))
          is TopicAction.Config -> model.update(action.t.id, mapOf("description" to text.value.trim()))
          is TopicAction.Delete -> Unit
        }
        // The sheet closes only on success; a thrown exception keeps it open with its message
        // shown, and busy is reset in finally either way.
        onDone()
      } catch (e: Exception) { err = e.message } finally { busy = false }
    }
  }
  AlertDialog(
    onDismissRequest = onDone,
    title = { Text(title) },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Delete shows the four Cach choices as radio rows; every other action shows one text
        // field.
        if (action is TopicAction.Delete) {
          listOf(Cach.Thung to "Đưa vào thùng Đã xoá", Cach.Chuyen to "Chuyển sang nhánh khác",
            Cach.Gop to "Gộp bản ghi vào nhánh khác", Cach.XoaHan to "Xoá hẳn").forEach { (c, lbl) ->
            Row(Modifier.fillMaxWidth().clickable { cach.value = c }, verticalAlignment = Alignment.CenterVertically) {
              RadioButton(selected = cach.value == c, onClick = { cach.value = c }); Text(lbl)
            }
          }
          // A destination list is needed only for Cach.Chuyen and Cach.Gop.
          if (cach.value == Cach.Chuyen || cach.value == Cach.Gop) {
            // The topic and all its descendants are excluded, so a branch can't be moved or merged
            // into its own subtree; deleting A with child A1 leaves only other topics listed.
            val skip = model.descendants(action.t.id) + action.t.id
            model.topics.filter { it.id !in skip }.forEach { d ->
              Text(d.name, color = if (dest.value == d.id) AgsColors.blue else Color.Unspecified,
                modifier = Modifier.fillMaxWidth().clickable { dest.value = d.id }.padding(vertical = 6.dp))
            }
          }
        } else {
          // Only Config allows multi-line text; names are single-line.
          OutlinedTextField(text.value, { text.value = it }, singleLine = action !is TopicAction.Config,
            label = { Text(if (action is TopicAction.Config) "Mô tả" else "Tên nhánh") })
        }
        err?.let { Text(it, color = AgsColors.orange) }
      }
    },
    confirmButton = {
      TextButton(onClick = run, enabled = !busy && (action is TopicAction.Delete || action is TopicAction.Config || text.value.isNotBlank())) {
        // Confirm is enabled when not busy and either the action is Delete or Config, or the text
        // field is not blank.
        Text(if (action is TopicAction.Delete) "Xoá" else "Lưu")
      }
    },
    dismissButton = { TextButton(onClick = onDone) { Text("Huỷ") } },
  )
}

