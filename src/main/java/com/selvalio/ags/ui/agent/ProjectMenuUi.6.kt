package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSIcons
import com.selvalio.ags.data.ChatSearchRecent
import com.selvalio.ags.data.RecursiveSearch
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.launch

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
    folderByConv: Map<String, String>,
    running: Set<String>?,
    idleIds: Set<String>,
    q: String,
    onOpen: (AGSConversation) -> Unit,
) {
    var query by queryState
    var agentFilter by agentFilterState
    var recentKw by recentKwState
    val view = LocalView.current
    // Match the dialog window's navigation bar to the sheet background.
    SideEffect {
        // The parent is a DialogWindowProvider only when this sheet is hosted in a dialog.
        // Otherwise the system bars are left untouched.
        val window = (view.parent as? DialogWindowProvider)?.window
        if (window != null) {
            window.navigationBarColor = HomeColors.cell.toArgb()
            // Set to false so the navigation bar icons stay light against the dark cell colour.
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = false
        }
    }
    SheetAutoFocus(focus)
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
            // This placeholder is drawn under the text field in the same Box and only while the
            // query is empty.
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
        // With fewer than two groups, a filter chip would not narrow anything, so the row is
        // hidden.
        if (groupKeys.size >= 2) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .testTag("chip lọc agent của hộp Tìm trong dự án"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (key in groupKeys) {
                    // The avatar id below comes from the group key. "family:bemam" maps to
                    // "bemam-mini". "agent-foo" becomes "foo", and "default" stays as is. Any
                    // other key without the prefix falls back to the agentID of the first pooled
                    // conversation in that group, and is null if none matches.
                    val selected = agentFilter == key
                    // Group key -> a concrete agent id for the avatar.
                    val agentId =
                        if (key == "family:bemam") "bemam-mini"
                        else key.removePrefix("agent-").takeUnless { it == key && key != "default" }
                            ?: pool.firstOrNull { AgentLogos.groupKey(it.agentID) == key }?.agentID
                    val shape = RoundedCornerShape(7.28.dp)
                    // A tap toggles the filter, and tapping the selected chip again sets it back
                    // to null. A long press opens the agent only when an id was resolved.
                    Box(
                        modifier =
                            Modifier.clip(shape)
                                .then(
                                    if (selected) Modifier.border(2.dp, AgsColors.blue, shape)
                                    else Modifier
                                )
                                .combinedClickable(
                                    onLongClick = { agentId?.let { openAgentFromChip(ctx, it) } },
                                    onClick = { agentFilter = if (selected) null else key },
                                )
                    ) {
                        AgentAvatar(agentId, 28.dp)
                    }
                }
            }
        }
        // The weight lets this list take whatever height the header, field and chips leave, and
        // scroll inside it.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Recent keywords are hidden while a search is active.
            if (!searching && recentKw.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Tìm gần đây",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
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
                    // Keying by keyword ties each swipe state to its keyword, so removing one row
                    // does not pass its dismissed state to the row that moves into its place.
                    key(kw) {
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
                        SwipeToDismissBox(
                            state = dismissState,
                            backgroundContent = {},
                            enableDismissFromStartToEnd = false,
                        ) {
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
                    // Opening a result stores q in the recent keywords only when it is non-empty,
                    // then clears the field before handing the conversation to onOpen.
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
                            if (q.isNotEmpty()) ChatSearchRecent.add(ctx, q)
                            query = ""
                            onOpen(conv)
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun SheetAutoFocus(focus: FocusRequester, enabled: Boolean = true) {
    val view = LocalView.current
    LaunchedEffect(Unit) {
        // The first focus request waits 220 ms. requestFocus throws if the requester is not
        // attached to a node yet, and that failure is ignored.
        kotlinx.coroutines.delay(220)
        try {
            focus.requestFocus()
        } catch (_: Exception) {}
    }
    // Re-request focus once the IME is showing; skipped when [enabled] is false.
    if (!enabled) return
    // Once set, this flag stops further focus requests for the life of this composition.
    val focused = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    androidx.compose.runtime.DisposableEffect(Unit) {
        val job =
            kotlinx.coroutines.MainScope().launch {
                while (true) {
                    kotlinx.coroutines.delay(300)
                    // When the view's context is not an Activity, this tick is skipped, and the
                    // delay still spaces out the next check.
                    val window = (view.context as? android.app.Activity)?.window ?: continue
                    val imeShown = androidx.core.view.ViewCompat.getRootWindowInsets(window.decorView)
                        ?.isVisible(androidx.core.view.WindowInsetsCompat.Type.ime()) ?: false
                    // Focus is requested only on the first poll that sees the IME shown. A failed
                    // request leaves the flag false, so the next poll tries again.
                    if (imeShown && !focused.value) {
                        try {
                            focus.requestFocus()
                            focused.value = true
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        onDispose { job.cancel() }
    }
}
