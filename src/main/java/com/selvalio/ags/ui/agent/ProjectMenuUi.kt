/*
 * Builds the per-project controls of the agent list: a header pair of buttons with dropdown menus,
 * a footer with add buttons, and a bottom-sheet search over a project's conversations. Both header
 * menus are driven by one `ProjectMenu?` value that the caller owns. Clicks send the new value
 * back through `onMenu`, so only one popup can be open at a time, and `pickMenu` clears it before
 * running a chosen action. `ProjectSearchDialog` owns the query, agent filter and recent keywords.
 * It recomputes the matches on every recomposition and hands those states to `ProjectSearchSheet`,
 * which writes them back. `SheetAutoFocus` waits for the sheet's window to gain focus before
 * focusing the field and showing the keyboard.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.selvalio.ags.data.ConvSortMode
import com.selvalio.ags.ui.theme.AgsColors
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ChatSearchRecent
import com.selvalio.ags.data.RecursiveSearch
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.selvalio.ags.data.AGSIcons
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

// Draws one dropdown menu entry with a test tag, a leading icon, a label and an optional trailing icon.
@Composable
private fun MenuRow(
    name: String,
    text: String,
    icon: ImageVector,
    enabled: Boolean = true,
    trailing: ImageVector? = null,
    onClick: () -> Unit
) {
    // The alpha of 0.42 dims a disabled row on top of `enabled = false`. The trailing slot gets a
    // lambda only when `trailing` is non-null, so passing null leaves the slot empty instead of
    // drawing a blank icon.
    DropdownMenuItem(
        modifier = Modifier
            .testTag(name)
            .alpha(if (enabled) 1f else 0.42f),
        text = { Text(text) },
        enabled = enabled,
        leadingIcon = { Icon(icon, null, Modifier.size(18.dp)) },
        trailingIcon = trailing?.let { { Icon(it, null, Modifier.size(18.dp)) } },
        onClick = onClick
    )
}


/**
 * Cụm nút ở đầu mỗi hàng dự án — gồm 2 nút, mỗi nút có menu riêng:
 *  • [+ Thêm nhanh]: thêm **cuộc chat** hoặc thêm **dự án con**.
 *  • [⋮ Menu dự án]: Sắp xếp / Bật-tắt cây thư mục / Kéo-thả / Tìm hội thoại / Cấu hình dự án.
 *
 * Mỗi Box bọc nút và menu của nó, để [DropdownMenu] neo đúng dưới nút đó.
 * [menu] = menu đang mở (null = không có menu nào mở).
 */
@Composable
fun ProjectHeaderButtons(
    menu: ProjectMenu?,
    onMenu: (ProjectMenu?) -> Unit,
    mode: ConvSortMode,
    treeOn: Boolean,
    onAddChat: () -> Unit,
    onAddSub: () -> Unit,
    onMode: (ConvSortMode) -> Unit,
    onDrag: () -> Unit,
    onSearch: () -> Unit,
    onConfig: () -> Unit,
) {
    val tint = AgsColors.blue.copy(alpha = 0.55f)   // cả 2 nút cùng màu cho đồng nhất
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
        // ── Thêm nhanh ──────────────────────────────────────────────────────────────────────
        Box {
            // Keying on `onMenu` keeps the same lambda instance across recompositions while the
            // callback is unchanged, so `clickable` is not handed a new lambda each time. The
            // dismiss and item lambdas below follow the same pattern.
            val onClick = remember(onMenu) { { onMenu(ProjectMenu.ADD) } }
            Box(
                Modifier.size(34.dp)
                    .testTag("nút + thêm nhanh bên trái nút ⋮ ở đầu dự án")
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Add, contentDescription = "Thêm nhanh", Modifier.size(20.dp), tint = tint)
            }
            // Any dismissal, such as a tap outside or the back key, writes null. Because both
            // popups read the same value, this closes whichever one is open.
            val onDismiss = remember(onMenu) { { onMenu(null) } }
            // This popup is open only while the shared value is `ADD`. Opening the ⋮ menu sets a
            // different value, which closes this one.
            DropdownMenu(
                expanded = menu == ProjectMenu.ADD,
                onDismissRequest = onDismiss,
            ) {
                // Each item goes through `pickMenu`, so the popup is closed before the add action
                // starts.
                val onAddChatClick = remember(onMenu, onAddChat) { { pickMenu(onMenu, onAddChat) } }
                MenuRow("mục Thêm cuộc chat trong menu + dự án", "Thêm cuộc chat", Icons.Default.AddComment, onClick = onAddChatClick)
                val onAddSubClick = remember(onMenu, onAddSub) { { pickMenu(onMenu, onAddSub) } }
                MenuRow("mục Thêm dự án con trong menu + dự án", "Thêm dự án con", Icons.Default.CreateNewFolder, onClick = onAddSubClick)
            }
        }

        // ── Menu dự án ⋮ ────────────────────────────────────────────────────────────────────
        Box {
            val onClick = remember(onMenu) { { onMenu(ProjectMenu.KEBAB) } }
            Box(
                Modifier.size(34.dp)
                    .testTag("nút ⋮ menu dự án ở danh sách dự án")
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = "Menu dự án", Modifier.size(20.dp), tint = tint)
            }
            val onDismiss = remember(onMenu) { { onMenu(null) } }
            // The popup stays expanded for both `KEBAB` and `SORT`. Switching to the sort submenu
            // therefore swaps the content inside the same popup, which remains anchored under the
            // ⋮ button. When the value is null, the fallback to `KEBAB` still gives `menuEntries`
            // a receiver.
            DropdownMenu(
                expanded = menu == ProjectMenu.KEBAB || menu == ProjectMenu.SORT,
                onDismissRequest = onDismiss,
            ) {
                (menu ?: ProjectMenu.KEBAB).menuEntries(onMenu, onMode, treeOn, onDrag, onSearch, onConfig, mode)
            }
        }
    }
}


// Closes the open menu, then runs the chosen action.
private fun pickMenu(onMenu: (ProjectMenu?) -> Unit, action: () -> Unit) {
    // The null is written before the action runs. If the action sets menu state of its own, that
    // value is the last write and is not overwritten by the close.
    onMenu(null)
    action()
}

// Entries of the project ⋮ menu: the sort submenu when SORT is open, otherwise the main entries.
@Composable
private fun ProjectMenu.menuEntries(
    onMenu: (ProjectMenu?) -> Unit,
    onMode: (ConvSortMode) -> Unit,
    treeOn: Boolean,
    onDrag: () -> Unit,
    onSearch: () -> Unit,
    onConfig: () -> Unit,
    mode: ConvSortMode,
) {
    // The receiver is the currently open menu. `SORT` shows the submenu, and any other value shows
    // the main entries. The "Sắp xếp" row and the back row call `onMenu` directly instead of
    // `pickMenu`, so the popup stays open and only its contents change.
    if (this == ProjectMenu.SORT) {
        // Back row returns to the main menu
        MenuRow("dòng quay lại của menu con Sắp xếp dự án", "Sắp xếp", Icons.AutoMirrored.Filled.ArrowBack) { onMenu(ProjectMenu.KEBAB) }
        HorizontalDivider()
        // The radio icon is checked for the row whose mode equals `mode`. For example, with `mode
        // = activity` only the second row is checked. Choosing a mode closes the whole menu rather
        // than returning to the main entries, then calls `onMode`.
        MenuRow(
            "nút radio Sắp xếp theo vị trí trong menu dự án", "Theo vị trí",
            if (mode == ConvSortMode.position) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
        ) { pickMenu(onMenu) { onMode(ConvSortMode.position) } }
        MenuRow(
            "nút radio Sắp xếp theo hoạt động trong menu dự án", "Theo hoạt động",
            if (mode == ConvSortMode.activity) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
        ) { pickMenu(onMenu) { onMode(ConvSortMode.activity) } }
        // The drag row below is enabled only while `treeOn` is true. Otherwise `MenuRow` draws it
        // dimmed and it ignores clicks.
        HorizontalDivider()
        // Drag-to-reorder entry
        MenuRow("mục Kéo thả để sắp lại trong menu con Sắp xếp dự án", "Kéo thả để sắp lại", Icons.Filled.OpenWith, enabled = treeOn) { pickMenu(onMenu, onDrag) }
    } else {
        // Opens the sort submenu
        MenuRow("mục Sắp xếp trong menu ⋮ dự án", "Sắp xếp", Icons.Filled.SwapVert, trailing = Icons.Filled.ChevronRight) { onMenu(ProjectMenu.SORT) }
        // Search entry
        MenuRow("mục Tìm kiếm trong menu ⋮ dự án", "Tìm kiếm", Icons.Filled.Search) { pickMenu(onMenu, onSearch) }
        HorizontalDivider()
        // Settings entry
        MenuRow("mục Cấu hình trong menu ⋮ dự án", "Cấu hình", Icons.Outlined.Settings) { pickMenu(onMenu, onConfig) }
    }
}


// Footer under a project that offers buttons to add a chat or a sub-project.
@Composable
fun ProjectFooterAdd(projectName: String, onAddChat: () -> Unit, onAddSub: () -> Unit) {
  Column(
    Modifier.fillMaxWidth()
      .testTag("khối thêm cuộc chat / dự án con cuối dự án")
      .treeBranch(true)
      .padding(start = (12 + 14).dp, top = 6.dp, end = 16.dp, bottom = 6.dp)
  ) {
    // A single line with an ellipsis keeps a long project name from wrapping the footer header.
    Text(
      text = "Dự án $projectName",
      modifier =
        Modifier.padding(horizontal = 4.dp).testTag("tiêu đề tên dự án trong khối thêm cuối dự án"),
      color = Color.White.copy(alpha = 0.65f),
      fontSize = 12.sp,
      fontWeight = FontWeight.SemiBold,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )

    Row(
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // The local button draws 34dp-tall blue text. The padding is applied after `clickable`, so
      // the horizontal padding falls inside the touch area.
      @Composable
      fun Btn(text: String, name: String, onClick: () -> Unit) {
        Box(
          modifier =
            Modifier.height(34.dp)
              .testTag(name)
              .clickable(onClick = onClick)
              .padding(horizontal = 4.dp),
          contentAlignment = Alignment.Center
        ) {
          Text(
            text = text,
            color = AgsColors.blue,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
          )
        }
      }

      // Each button gets its own test tag so the two can be found separately.
      Btn("+Chat", "nút +Chat / Thêm cuộc chat ở cuối dự án", onAddChat)
      Btn("+Dự án con", "nút +Dự án con / Thêm dự án con ở cuối dự án", onAddSub)
    }
  }
}


/**
 * Matching works like this: `activeQ` is the trimmed query, and `cur` is the same text without a
 * leading `#`. A conversation matches when its agent group equals the filter (or there is no
 * filter) and its `foldVn`-folded title contains the folded query. When `cur` is all digits, a
 * conversation also matches if its id starts with `cur`. For example, "#12" matches ids 12, 120
 * and 1234, while "abc" checks titles only. A null title counts as empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectSearchDialog(
    projectName: String,
    own: List<AGSConversation>,
    descendants: List<RecursiveSearch.DescendantConv>,
    loading: Boolean,
    running: Set<Int>?,
    idleIds: Set<Int>,
    initialQuery: String,
    onOpen: (AGSConversation) -> Unit,
    onDismiss: () -> Unit
) {
    // The context is used for loading and saving recent keywords and for toasts.
    val ctx = LocalContext.current
    // Self-owned search state.
    val qState = remember { mutableStateOf(initialQuery) }
    val q by qState
    val agentFilterState = remember { mutableStateOf<String?>(null) }   // null = tất cả agent
    val agentFilter by agentFilterState
    // Recent keywords are loaded from `ChatSearchRecent` only on first composition. After that,
    // the sheet keeps this state in step with storage.
    val recentKwState = remember { mutableStateOf(ChatSearchRecent.load(ctx)) }
    // Search pool = own convs + all descendants.
    val pool = RecursiveSearch.poolForSearch(own, descendants, true)
    // This maps a conversation id to its folder for result subtitles. If two descendants share an
    // id, `associate` keeps the last one. The project's own conversations have no entry in the
    // map.
    val folderById = descendants.associate { it.conv.id to it.folder }
    // Groups present in this project.
    val groups = pool.map { AgentLogos.groupKey(it.agentID) }.distinct()
    val activeQ = q.trim()
    val cur = activeQ.removePrefix("#")
    // Searching means the query is non-blank or an agent filter is set. While searching, the
    // recent-keyword list is hidden.
    val isSearching = activeQ.isNotEmpty() || agentFilter != null
    val matches = pool.filter { c ->
        val gOk = agentFilter == null || AgentLogos.groupKey(c.agentID) == agentFilter
        val qOk = activeQ.isEmpty() ||
            foldVn((c.title ?: "")).contains(foldVn(activeQ)) ||
            (cur.isNotEmpty() && cur.all { ch -> ch.isDigit() } && c.id.toString().startsWith(cur))
        gOk && qOk
    }
    // The requester is remembered so the text field and `SheetAutoFocus` share the same instance
    // across recompositions.
    val focus = remember { FocusRequester() }
    // skipPartiallyExpanded = true: the sheet has no half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With no drag handle, the sheet's only close controls are the close button, outside taps and
    // back. Its container colour is the same `HomeColors.cell` the sheet applies to the navigation
    // bar.
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheetState,
        containerColor = HomeColors.cell,
        dragHandle = null
    ) {
        // The `MutableState` objects are passed as they are, so the sheet's edits recompose this
        // dialog and recompute `matches`. Derived values are passed as plain snapshots.
        ProjectSearchSheet(
            focus, groups, projectName, onDismiss, qState, pool, ctx, agentFilterState,
            isSearching, matches, loading, recentKwState, folderById, running, idleIds, activeQ, onOpen,
        )
    }
}


// Sheet content of the project search dialog: header, search field, agent chips,
// recent keywords (swipe to remove) and the matching conversations.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
private fun ProjectSearchSheet(
    focus: FocusRequester,
    groupKeys: List<String>,
    projectName: String,
    onDismiss: () -> Unit,
    queryState: MutableState<String>,
    pool: List<AGSConversation>,
    ctx: Context,
    agentFilterState: MutableState<String?>,
    searching: Boolean,
    found: List<AGSConversation>,
    loading: Boolean,
    recentKwState: MutableState<List<String>>,
    folderByConv: Map<Int, String>,
    running: Set<Int>?,
    idleIds: Set<Int>,
    q: String,
    onOpen: (AGSConversation) -> Unit,
) {
    // These delegates write through to the dialog's states rather than holding copies.
    var query by queryState
    var agentFilter by agentFilterState
    var recentKw by recentKwState
    val view = LocalView.current
    // Match the dialog window's navigation bar to the sheet background.
    SideEffect {
        // The sheet content is hosted in its own dialog window, which is reached through the
        // view's parent. If the parent is not a `DialogWindowProvider`, nothing is changed.
        // `SideEffect` reapplies the setting after every successful composition.
        val window = (view.parent as? DialogWindowProvider)?.window
        if (window != null) {
            window.navigationBarColor = HomeColors.cell.toArgb()
            // Setting this to false asks for light navigation-bar icons, to suit the dark sheet
            // colour.
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = false
        }
    }
    // The field is focused, and the keyboard raised, once the sheet window has focus.
    SheetAutoFocus(focus)
    // The sheet takes 95% of the available height, and the weighted result column below fills the
    // rest.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .fillMaxHeight(0.95f)
                .testTag("hộp Tìm trong dự án")
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Tìm trong «$projectName»",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("nút Đóng của hộp Tìm trong dự án"),
            ) {
                Text("Đóng")
            }
        }
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(HomeColors.fill)
                    .padding(horizontal = 10.dp, vertical = 9.dp)
        ) {
            // The placeholder sits under the field in the same `Box` and is drawn only while the
            // text is empty.
            if (query.isEmpty()) {
                Text("Tìm cuộc chat hoặc #id…", color = Color.White.copy(alpha = 0.3f), fontSize = 15.sp)
            }
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                modifier =
                    Modifier.fillMaxWidth()
                        .focusRequester(focus)
                        .testTag("ô nhập của hộp Tìm trong dự án"),
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Search,
                    ),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
            )
        }
        // Filter chips appear only with two or more groups, since a single group would match every
        // conversation.
        if (groupKeys.size >= 2) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .testTag("chip lọc agent của hộp Tìm trong dự án"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (key in groupKeys) {
                    // For example: "family:bemam" gives "bemam-mini". "agent-x" gives "x".
                    // "default" stays "default", because the `takeUnless` condition is false for
                    // it. A key without the prefix, such as "foo", is unchanged by `removePrefix`,
                    // so it becomes null and falls back to the agent id of the first pool
                    // conversation in that group. If no conversation is in that group, the result
                    // is null.
                    val selected = agentFilter == key
                    // Group key -> a concrete agent id for the avatar.
                    val agentId =
                        if (key == "family:bemam") "bemam-mini"
                        else key.removePrefix("agent-").takeUnless { it == key && key != "default" }
                            ?: pool.firstOrNull { AgentLogos.groupKey(it.agentID) == key }?.agentID
                    val shape = RoundedCornerShape(7.28.dp)
                    // The border is drawn only on the selected chip. A tap on the selected chip
                    // clears the filter, and a tap on any other chip selects it. A long press
                    // shows the group name only when an agent id was found.
                    Box(
                        modifier =
                            Modifier.clip(shape)
                                .then(
                                    if (selected) Modifier.border(2.dp, AgsColors.blue, shape)
                                    else Modifier
                                )
                                .combinedClickable(
                                    onLongClick = { agentId?.let { toastGroupName(ctx, it) } },
                                    onClick = { agentFilter = if (selected) null else key },
                                )
                    ) {
                        AgentAvatar(agentId, 28.dp)
                    }
                }
            }
        }
        // The weight gives the list all remaining height, and the list scrolls on its own.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Recent keywords show only when the user is not searching and at least one keyword is
            // saved.
            if (!searching && recentKw.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Tìm gần đây",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Storage and local state are both cleared, so the list disappears at once
                    // without a reload.
                    TextButton(
                        onClick = {
                            ChatSearchRecent.clear(ctx)
                            recentKw = emptyList()
                        }
                    ) {
                        Text("Xoá")
                    }
                }
                for (kw in recentKw) {
                    // Keying by keyword ties each swipe state to its keyword. Removing one row
                    // therefore does not move a half-swiped state onto its neighbour.
                    key(kw) {
                        // Only an end-to-start swipe is accepted. It removes the keyword from
                        // storage and reloads the list from storage, and returning true lets the
                        // row settle as dismissed. Any other target value is refused.
                        val dismissState =
                            rememberSwipeToDismissBoxState(
                                confirmValueChange = {
                                    if (it == SwipeToDismissBoxValue.EndToStart) {
                                        ChatSearchRecent.remove(ctx, kw)
                                        recentKw = ChatSearchRecent.load(ctx)
                                        true
                                    } else {
                                        false
                                    }
                                }
                            )
                        // The empty background means nothing is revealed behind a row while it is
                        // swiped.
                        SwipeToDismissBox(
                            state = dismissState,
                            backgroundContent = {},
                            enableDismissFromStartToEnd = false,
                        ) {
                            // The opaque background hides anything beneath the row. A tap copies
                            // the keyword into the query, which makes the sheet searching and
                            // hides this list.
                            Box(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .heightIn(min = 44.dp)
                                        .background(HomeColors.cell)
                                        .clickable { query = kw },
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(kw, color = Color.White, fontSize = 15.sp)
                            }
                        }
                    }
                }
                HorizontalDivider()
            }
            // When not searching, every pool entry matches, so an empty `found` then means the
            // pool itself is empty. For example, with `loading` true and an empty pool the loading
            // text is shown. With a non-empty pool and no matches, the "no match" text is shown
            // even while loading.
            if (found.isEmpty()) {
                Text(
                    when {
                        loading && pool.isEmpty() -> "Đang nạp danh sách cuộc chat…"
                        pool.isEmpty() -> "Chưa có cuộc chat nào."
                        else -> "Không có cuộc chat khớp."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            } else {
                for (conv in found) {
                    // `running` is null-safe: a null set passes null to the row rather than false.
                    // On click, a non-empty trimmed query is saved as a recent keyword, the field
                    // is cleared, and then the conversation is opened.
                    ConvRow(
                        conv.agentID,
                        conv.displayTitle,
                        RecursiveSearch.subtitleFor(conv.id, true, folderByConv),
                        running?.contains(conv.id),
                        28.dp,
                        15,
                        2,
                        true,
                        contentPadding = PaddingValues(vertical = 6.dp),
                        titleWeight = FontWeight.Normal,
                        idle = conv.id in idleIds,
                        icon = AGSIcons.conv(conv.id),
                        onClick = {
                            if (q.isNotEmpty()) ChatSearchRecent.remember(ctx, q)
                            query = ""
                            onOpen(conv)
                        },
                    )
                }
            }
        }
    }
}


/**
 * This looks up the group name for a sample agent id and shows it as a toast.
 */
private fun toastGroupName(ctx: Context, sample: String) {
    toast(ctx, AgentLogos.groupName(sample))
}

/**
 * This writes the keyword straight into the query state, which makes the search run on the next
 * recomposition.
 */
private fun setSearchQueryFromKeyword(kw: String, query: MutableState<String>) {
    query.value = kw
}

/**
 * Only when `q` is non-empty does this save the field's current text as a recent keyword. It then
 * opens `c`.
 */
private fun openSearchResult(
    q: String,
    ctx: Context,
    onOpen: (AGSConversation) -> Unit,
    c: AGSConversation,
    query: MutableState<String>
) {
    if (q.isNotEmpty()) {
        ChatSearchRecent.remember(ctx, query.value)
    }
    onOpen(c)
}

/**
 * Auto-focus an input AND reliably raise the keyboard when it lives in a dialog window
 * (ModalBottomSheet / Dialog). Plain FocusRequester.requestFocus on a freshly-composed field
 * focuses it but a sheet window has just taken focus, so the field can't accept the IME. We
 * wait for the dialog window to gain focus, then focus + show().
 */
@Composable
fun SheetAutoFocus(focus: FocusRequester, enabled: Boolean = true) {
    // When disabled, the function returns before registering any effect, so neither the window
    // mode nor the focus request is applied.
    if (!enabled) return
    val view = LocalView.current
    // Let the sheet window resize for the IME and keep the keyboard visible.
    SideEffect {
        (view.parent as? androidx.compose.ui.window.DialogWindowProvider)?.window
            ?.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
    }
    // `LocalWindowInfo` describes the window that hosts this composition, which here is the
    // sheet's own window.
    val windowInfo = androidx.compose.ui.platform.LocalWindowInfo.current
    val kb = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    // The effect restarts if either the window info or the requester changes.
    androidx.compose.runtime.LaunchedEffect(windowInfo, focus) {
        // `first { it }` suspends until the window reports focus. If the window is already
        // focused, it returns at once.
        androidx.compose.runtime.snapshotFlow { windowInfo.isWindowFocused }.first { it }
        // `requestFocus` can throw when the requester is not yet attached to a focus target.
        // `runCatching` absorbs that, so the keyboard request below still runs.
        runCatching { focus.requestFocus() }
        // The keyboard controller can be null, in which case no show is requested.
        kb?.show()
    }
}
