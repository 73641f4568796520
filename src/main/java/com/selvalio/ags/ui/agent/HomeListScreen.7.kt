package com.selvalio.ags.ui.agent

import androidx.compose.runtime.Composable
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChatsStore

// ═══════════════════════════════════════════════════════════════════
//  Mock conversations per project
// ═══════════════════════════════════════════════════════════════════
private fun mockConvs(pid: Int): List<AGSConversation> = when (pid) {
    // Any pid other than 1, including 0 or a negative value, gets the same single conversation,
    // whose second argument is always 2 rather than pid. Ids 9001–9003 and 9010 do not overlap, so
    // lists from different branches never share an id.
    1 -> listOf(
        AGSConversation(9001, 1, "bemam", "zalo-aba Coder"),
        AGSConversation(9002, 1, "coder", "Event tặng ngày dùng AGS"),
        AGSConversation(9003, 1, "bemam", "AGS Android C2")
    )
    else -> listOf(AGSConversation(9010, 2, "claude", "Chat mẫu"))
}

// Recomposition restart entry points: each re-invokes its composable with the same arguments.
@Composable
private fun agsTaskRowRestart(
    paddingStart: Float,
    paddingEnd: Float,
    paddingTop: Float,
    selected: Boolean,
    enabled: Boolean,
    onClick: (Any?, Any?) -> Unit,
    expanded: Boolean,
    iconSize: Float
) = AgsTaskRow_dYTrhDM(paddingStart, paddingEnd, paddingTop, selected, enabled, onClick, expanded, iconSize)

/**
 * Arguments are forwarded purely by position. showHeader/showFooter and unreadCount/totalCount
 * share types, so reordering either pair here still compiles but silently swaps the values.
 */
@Composable
private fun homeListScreenRestart(
    session: AGSSession,
    target: ConvTarget,
    onBack: () -> Unit,
    isLoading: Boolean,
    content: (Any?, Any?, Any?) -> Unit,
    showHeader: Boolean,
    showFooter: Boolean,
    unreadCount: Int?,
    totalCount: Int?,
    pageIndex: Int,
    onRefresh: () -> Unit,
    isActive: Boolean
) = HomeListScreen(session, target, onBack, isLoading, content, showHeader, showFooter, unreadCount, totalCount, pageIndex, onRefresh, isActive)

/**
 * Positional forwarding again. onAttach, onSelect, onDelete and onMore are all (Any?) -> Unit, and
 * members/admins are both Set<Any?>, so a swap compiles unnoticed.
 */
@Composable
private fun projectChatBlockRestart(
    target: ConvTarget,
    project: AGSProject,
    messages: List<Any?>,
    isPinned: Boolean,
    title: String,
    members: Set<Any?>,
    admins: Set<Any?>,
    labels: Map<Any?, Any?>,
    unreadCount: Int?,
    isExpanded: Boolean,
    onBack: () -> Unit,
    onOpenInfo: () -> Unit,
    onSend: (Any?, Any?) -> Unit,
    onAttach: (Any?) -> Unit,
    onSelect: (Any?) -> Unit,
    onDelete: (Any?) -> Unit,
    chatState: AgsCodeState,
    isReadOnly: Boolean,
    onRefresh: () -> Unit,
    onReact: (Any?, Any?) -> Unit,
    onMore: (Any?) -> Unit
) = ProjectChatBlock(target, project, messages, isPinned, title, members, admins, labels, unreadCount, isExpanded, onBack, onOpenInfo, onSend, onAttach, onSelect, onDelete, chatState, isReadOnly, onRefresh, onReact, onMore)

/**
 * onDelete, onPin, onArchive, onSearch and onDismiss share one type, as do the three id sets, so
 * their order must match RecentTab exactly.
 */
@Composable
private fun recentTabRestart(
    session: AGSSession,
    store: RecentChatsStore,
    target: ConvTarget,
    onHeader: (Any?, Any?, Any?) -> Unit,
    items: List<Any?>,
    selectedIds: Set<Any?>,
    pinnedIds: Set<Any?>,
    mutedIds: Set<Any?>,
    query: String,
    labels: Map<Any?, Any?>,
    tabIndex: Int,
    isLoading: Boolean,
    count: Int,
    limit: Int?,
    onOpen: (Any?) -> Unit,
    onLongPress: (Any?) -> Unit,
    onRefresh: () -> Unit,
    onDelete: (Any?) -> Unit,
    onMute: (Any?, Any?) -> Unit,
    onPin: (Any?) -> Unit,
    onArchive: (Any?) -> Unit,
    onSearch: (Any?) -> Unit,
    onDismiss: (Any?) -> Unit
) = RecentTab(session, store, target, onHeader, items, selectedIds, pinnedIds, mutedIds, query, labels, tabIndex, isLoading, count, limit, onOpen, onLongPress, onRefresh, onDelete, onMute, onPin, onArchive, onSearch, onDismiss)

/**
 * kotlin.Unit is the same type as Unit, so this signature and its forwarding match
 * recentTabRestart exactly; a change to one must be mirrored in the other.
 */
@Composable
private fun recentTabRestartAlt(
    session: AGSSession,
    store: RecentChatsStore,
    target: ConvTarget,
    onHeader: (Any?, Any?, Any?) -> Unit,
    items: List<Any?>,
    selectedIds: Set<Any?>,
    pinnedIds: Set<Any?>,
    mutedIds: Set<Any?>,
    query: String,
    labels: Map<Any?, Any?>,
    tabIndex: Int,
    isLoading: Boolean,
    count: Int,
    limit: Int?,
    onOpen: (Any?) -> Unit,
    onLongPress: (Any?) -> Unit,
    onRefresh: () -> Unit,
    onDelete: (Any?) -> Unit,
    onMute: (Any?, Any?) -> Unit,
    onPin: (Any?) -> Unit,
    onArchive: (Any?) -> Unit,
    onSearch: (Any?) -> kotlin.Unit,
    onDismiss: (Any?) -> kotlin.Unit
) = RecentTab(session, store, target, onHeader, items, selectedIds, pinnedIds, mutedIds, query, labels, tabIndex, isLoading, count, limit, onOpen, onLongPress, onRefresh, onDelete, onMute, onPin, onArchive, onSearch, onDismiss)
