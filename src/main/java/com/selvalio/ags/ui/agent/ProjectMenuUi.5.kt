package com.selvalio.ags.ui.agent

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ChatSearchRecent
import com.selvalio.ags.data.RecursiveSearch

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
    val ctx = LocalContext.current
    // Self-owned search state.
    var q by remember { mutableStateOf(initialQuery) }
    var agentFilter by remember { mutableStateOf<String?>(null) }   // null = tất cả agent
    var recentKw by remember { mutableStateOf(ChatSearchRecent.load(ctx)) }
    // Search pool = own convs + all descendants.
    val pool = RecursiveSearch.poolForSearch(own, descendants, true)
    // Only descendant conversations get a folder entry; the project's own conversations have none.
    val folderById = descendants.associate { it.conv.id to it.folder }
    // Groups present in this project.
    val groups = pool.map { AgentLogos.groupKey(it.agentID) }.distinct()
    val activeQ = q.trim()
    // Used only for the id-prefix match, so "#" works as an optional id marker.
    val cur = activeQ.removePrefix("#")
    // Either a query or an agent filter switches from the default view to results.
    val isSearching = activeQ.isNotEmpty() || agentFilter != null
    val matches = pool.filter { c ->
        val gOk = agentFilter == null || AgentLogos.groupKey(c.agentID) == agentFilter
        // A conversation matches on its accent-folded title, or on its id when the query, after
        // dropping one leading "#", is all digits. For example, "#12" or "12" matches id 123. The
        // title check still uses the query with its "#".
        val qOk = activeQ.isEmpty() ||
            foldVn((c.title ?: "")).contains(foldVn(activeQ)) ||
            (cur.isNotEmpty() && cur.all { ch -> ch.isDigit() } && c.id.toString().startsWith(cur))
        gOk && qOk
    }
    val focus = remember { FocusRequester() }
    // skipPartiallyExpanded = true: the sheet has no half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheetState,
        containerColor = HomeColors.cell,
        dragHandle = null
    ) {
        projectSearchContent(
            focus, groups, projectName, onDismiss, q, pool, ctx, agentFilter,
            isSearching, matches, loading, recentKw, folderById, running, idleIds, activeQ,
            onOpen, onQ = { q = it }, onAgentFilter = { agentFilter = it },
            onPickKw = { kw -> ChatSearchRecent.add(ctx, kw); recentKw = ChatSearchRecent.load(ctx); q = kw },
            onDelKw = { kw -> ChatSearchRecent.remove(ctx, kw); recentKw = ChatSearchRecent.load(ctx) },
            onClearKw = { ChatSearchRecent.clear(ctx); recentKw = emptyList() }
        )
    }
}
