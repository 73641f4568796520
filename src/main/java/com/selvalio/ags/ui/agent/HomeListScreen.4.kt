package com.selvalio.ags.ui.agent

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.RecentChatsStore
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.chat.AgentConvIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Toggle the per-conversation agent RUN (running ⇄ stopped). */
private fun toggleRun(
    busy: SnapshotStateMap<Int, Boolean>,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    mockMode: Boolean,
    ctx: Context,
    client: HostClient,
    restRunning: MutableState<Set<Int>?>,
    p: AGSProject,
    c: AGSConversation,
    wasRunning: Boolean
) {
    // Ignore taps while a start/stop for this conversation is in flight, so one tap sends one
    // request.
    if (busy[c.id] == true) return
    haptic.performHapticFeedback(if (wasRunning) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove)
    // Set before launching, so a second tap in the same frame already sees the guard.
    busy[c.id] = true
    scope.launch {
        try {
            if (!mockMode) {
                withContext(Dispatchers.IO) {
                    if (wasRunning) client.stopConv(c.id) else client.startConv(c.id)
                }
            }
            // The start/stop succeeded: reflect the new run state locally
            // right away and mark the conversation index stale.
            AgentConvIndex.markStale()
            // A null set means the running state hasn't loaded yet; it is treated as empty, so
            // starting yields {c.id}.
            val current = restRunning.value ?: emptySet()
            restRunning.value = if (wasRunning) current - c.id else current + c.id
            // Follow-up refreshes of the running set, run as child coroutines
            // off the critical path.
            if (!mockMode) {
                // These are children of this coroutine; the finally below runs when the try body
                // ends, not when these refreshes finish.
                launch { refreshRunning(scope, mockMode, client, restRunning) }
                launch { refreshConvIndex(scope, mockMode, client, restRunning) }
            }
        } catch (e: Exception) {
            // Only a failure of the start/stop itself lands here; the state is
            // flipped only after it succeeds.
            toast(ctx, (if (wasRunning) "Không dừng được: " else "Không bật được: ") + (e.message ?: ""))
        } finally {
            // Cleared on success and on failure, so the toggle never stays locked.
            busy.remove(c.id)
        }
    }
}

private fun openConv(
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    recentStore: RecentChatsStore, client: HostClient,
    p: AGSProject, c: AGSConversation, target: ConvTarget
) {
    // Remember this chat in the recents, snapshotting the target's display
    // meta and the host we're on, then open its chat.
    val (sn, mid, dev) = RecentChat.meta(target)
    // client.cacheKey ties the recent entry to the host it was opened on.
    recentStore.remember(RecentChat(c.id, p.id, p.name, c.displayTitle, c.agentID,
        client.cacheKey, target = target, sn = sn, mid = mid, dev = dev))
    onOpenChat(p, c, target)
}

private fun saveRecentInitial(prefs: SharedPreferences,
    recentMax: MutableState<Int>, v: Int) { recentMax.value = v; prefs.edit().putInt("ags.home.recentInitial", v).apply() }

private fun saveRecentGroupByProject(prefs: SharedPreferences,
    recentGroup: MutableState<Boolean>, v: Boolean) { recentGroup.value = v; prefs.edit().putBoolean("ags.home.recentGroupByProject", v).apply() }

private fun openRecentChat(
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    recentStore: RecentChatsStore, projects: MutableState<List<AGSProject>>,
    target: ConvTarget, r: RecentChat
) {
    // A recent entry without a project id maps to project 0.
    val pid = r.projectId ?: 0
    // Reuse the loaded project; synthesize a minimal one when the chat's
    // project isn't in the current roster.
    val p = projects.value.firstOrNull { it.id == pid } ?: AGSProject(id = pid, name = r.projectName ?: "")
    // A missing agent id becomes an empty string.
    val c = AGSConversation(id = r.convId, projectId = pid, agentID = r.agentId ?: "", title = r.title)
    recentStore.remember(r)  // re-remember it in the recents
    // The target stored with the recent chat takes precedence over the current one.
    onOpenChat(p, c, r.target ?: target)
}

private fun addProject(
    expanded: SnapshotStateMap<Int, Boolean>,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    ctx: Context,
    tap: () -> Unit,
    projects: MutableState<List<AGSProject>>,
    p: AGSProject
) {
    // New projects go to the top, expanded, with an empty conversation list already in place.
    projects.value = listOf(p) + projects.value; expanded[p.id] = true; convs[p.id] = emptyList()
    tap(); toast(ctx, "Đã tạo dự án " + p.name)
}

private fun createConversation(
    onOpenChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
    recentStore: RecentChatsStore, client: HostClient,
    convs: SnapshotStateMap<Int, List<AGSConversation>>,
    tap: () -> Unit,
    ctx: Context,
    restRunning: MutableState<Set<Int>?>,
    p: AGSProject,
    target: ConvTarget,
    c: AGSConversation
) {
    // Surface the new conversation (prepend to its group).
    convs[p.id] = listOf(c) + (convs[p.id].orEmpty())
    // Mark the new conversation as running.
    restRunning.value = (restRunning.value ?: emptySet()) + c.id
    // Also remember it in the recents.
    val (sn, mid, dev) = RecentChat.meta(target)
    recentStore.remember(RecentChat(c.id, p.id, p.name, c.displayTitle, c.agentID,
        client.cacheKey, target = target, sn = sn, mid = mid, dev = dev))
    tap()
    // A partial create (conversation created, agent failed to start) returns
    // the conversation with a startError; tell the user.
    val sendErr = c.startError?.takeIf { it.isNotBlank() }
    if (sendErr != null) toast(ctx, "Đã tạo nhưng chưa bật được phiên: $sendErr")
    onOpenChat(p, c, target)
}

// ────────────────── Chat options — rename & delete a conversation ──────────────────

/** Confirm deleting a conversation: close the dialog, then delete it in the background. */
private fun confirmDelete(
    scope: CoroutineScope, deleteTarget: MutableState<Pair<AGSProject, AGSConversation>?>,
    mockMode: Boolean, convs: SnapshotStateMap<Int, List<AGSConversation>>,
    p: AGSProject, recentStore: RecentChatsStore, c: AGSConversation, client: HostClient,
    ctx: Context, currentConvId: Int?, onCurrentDeleted: () -> Unit
) {
    // Close the dialog first, so the confirm can't fire twice for the same delete.
    deleteTarget.value = null
    scope.launch {
        // Removal from the list and recents happens before the host call and isn't undone if that
        // call fails; only a toast reports it.
        convs[p.id] = convs[p.id].orEmpty().filterNot { it.id == c.id }
        recentStore.forget(c.id)
        // Compared against the conversation open when the dialog was confirmed.
        if (currentConvId == c.id) onCurrentDeleted()
        if (!mockMode) {
            try {
                withContext(Dispatchers.IO) { client.deleteConv(c.id) }
            } catch (e: Exception) {
                toast(ctx, "Không xóa được: " + (e.message ?: ""))
            }
        }
    }
}

/** Confirm button of the rename dialog; enabled only for a non-blank, changed title. */
@Composable
private fun RenameConfirmButton(
    c: AGSConversation, scope: CoroutineScope, mockMode: Boolean, client: HostClient,
    p: AGSProject, tap: () -> Unit, ctx: Context, renameText: MutableState<String>,
    convs: SnapshotStateMap<Int, List<AGSConversation>>, renameTarget: MutableState<AGSConversation?>
) {
    val t = renameText.value.trim()
    // A null title counts as empty, so any non-blank text enables saving.
    val enabled = t.isNotEmpty() && t != (c.title ?: "")
    val onClick: () -> Unit = remember(scope, mockMode, client, c, t, p, tap, ctx) {
        { saveRename(scope, mockMode, convs, p, tap, client, c, t, ctx, renameTarget) }
    }
    TextButton(onClick = onClick, enabled = enabled) { Text("Lưu") }
}

private fun saveRename(
    scope: CoroutineScope, mockMode: Boolean, convs: SnapshotStateMap<Int, List<AGSConversation>>,
    p: AGSProject, tap: () -> Unit, client: HostClient, c: AGSConversation, t: String,
    ctx: Context, renameTarget: MutableState<AGSConversation?>
) {
    scope.launch {
        try {
            if (!mockMode) withContext(Dispatchers.IO) { client.renameConv(c.id, t) }
            // The local title changes only after the host rename succeeds; on failure the dialog
            // stays open for another try.
            convs[p.id] = convs[p.id].orEmpty().map { if (it.id == c.id) it.copy(title = t) else it }
            renameTarget.value = null
            tap()
        } catch (e: Exception) {
            toast(ctx, "Không đổi tên được: " + (e.message ?: ""))
        }
    }
}

/**
 * Items with no saved position come first, newest first by `newer`; saved items follow in saved
 * order. Example: saved ["b","a"] and items a, b, c give [c, b, a].
 */
private fun <T> applyOrder(items: List<T>, saved: List<String>,
    id: (T) -> String, newer: Comparator<T>): List<T> {
    // If a key appears twice in `saved`, its later index wins.
    val rank = saved.withIndex().associate { (i, key) -> key to i }
    val (ranked, unranked) = items.partition { id(it) in rank }
    return unranked.sortedWith(newer) +
        ranked.sortedWith(compareBy { rank[id(it)] ?: Int.MAX_VALUE })
}
