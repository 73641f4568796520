/*
 * Loads the conversations that can be tagged for one target and shows them as a list that is
 * filtered as the query changes. A LaunchedEffect fills the shared `rows`, `loading` and
 * `failNote` state. It gathers running ids first, then all conversations, then online devices. It
 * keeps rows whose machine is online and falls back to `loadMentionRows` when none qualify. Each
 * recomposition filters `rows` by `query`, and `MentionRowItem` draws each row and forwards taps
 * to `onPick`.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Arrangement
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.util.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Popup list of conversations that can be tagged. Rows are filtered by
 * [query] on id prefix, title, project or machine; running rows sort first.
 */
@Composable
internal fun MentionPicker(
    session: AGSSession,
    target: ConvTarget,
    query: String,
    onPick: (MentionRow) -> Unit,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // These states are keyed on `cacheKey`, so switching target resets them to empty and loading
    // instead of briefly showing the previous target's rows.
    var rows by remember(target.cacheKey) { mutableStateOf<List<MentionRow>>(emptyList()) }
    var loading by remember(target.cacheKey) { mutableStateOf(true) }
    // Held as a MutableState object rather than a delegate so `loadAllConversations` can write the
    // failure reason into it, while `failNote` reads the same state for the empty message.
    val failNoteState = remember(target.cacheKey) { mutableStateOf<String?>(null) }
    val failNote by failNoteState
    // Keyed on the target's cache key, not the target object.
    val cacheKey = target.cacheKey
    LaunchedEffect(cacheKey) {
        // Debug builds only: an intent extra seeds mock rows.
        if (BuildConfig.DEBUG && (ctx as? android.app.Activity)?.intent
                ?.getBooleanExtra("ags.debug.seedMention", false) == true
        ) {
            // Seeded rows skip every load below, and `loading` is cleared at once.
            rows = listOf(
                MentionRow(9010, "Cuộc chat #9010", running = true, plug = false,
                    project = "demo", machine = "mock"),
                MentionRow(9001, "Phiên thử tag", running = false, plug = true,
                    project = "demo", machine = "mock"),
            )
            loading = false
            return@LaunchedEffect
        }
        // Running conversation ids for the badge and the sort; none on failure.
        val runningIds = runCatching {
            // `runCatching` turns any load failure into an empty set, so no row gets the running
            // dot or sorts first.
            withContext(Dispatchers.IO) { loadRunningIds(ctx, session, target) }
        }.getOrDefault(emptySet())
        // Chat list; a failure reason is reported through failNote.
        val fetched = withContext(Dispatchers.IO) {
            loadAllConversations(session, ctx, failNoteState)
        }
        // Keep only chats whose machine the device list shows online,
        // each id once (the first occurrence decides).
        val online = runCatching {
            withContext(Dispatchers.IO) { loadOnlineDevices(session, ctx) }
        }.getOrDefault(emptyList())
        // Each online device contributes up to three names (`name`, `display`, `hostname`). Empty
        // strings are dropped, so a chat whose machine is empty never matches.
        val onlineNames = online.filter { it.online }
            .flatMap { listOfNotNull(it.name, it.display, it.hostname) }
            .filter { it.isNotEmpty() }
            .toSet()
        val seen = HashSet<Int>()
        val filtered = fetched.mapNotNull { c ->
            val id = c.optInt("id", -1)
            // A missing `id` defaults to -1 and the row is skipped.
            if (id < 0) return@mapNotNull null
            // `add` returns false for an id already seen, which keeps LazyColumn keys unique on
            // this path.
            if (!seen.add(id)) return@mapNotNull null
            if (c.str("machine") !in onlineNames) return@mapNotNull null
            MentionRow(id, c.str("title"), running = id in runningIds,
                plug = c.optBoolean("plug"), project = c.str("project"),
                machine = c.str("machine"))
        }.sortedWith(
            compareByDescending<MentionRow> { it.running }
                .thenByDescending { it.plug })
        // If the device list failed or showed nothing online, `onlineNames` is empty, nothing
        // passes, and control reaches the fallback.
        if (filtered.isNotEmpty()) {
            rows = filtered
            loading = false
            return@LaunchedEffect
        }
        // Nothing matched an online machine: fall back to the session's own rows.
        val fallback = runCatching {
            withContext(Dispatchers.IO) { loadMentionRows(ctx, session, target, runningIds) }
        }.getOrDefault(emptyList())
        // The fallback rows get the same running-then-plug ordering as the filtered list.
        rows = fallback.sortedWith(
            compareByDescending<MentionRow> { it.running }
                .thenByDescending { it.plug })
        loading = false
    }
    // Ids match by prefix, and title, project and machine match by case-insensitive substring. For
    // example, query "90" keeps ids 9010 and 9001, while "01" keeps neither unless a text field
    // contains "01".
    val q = query.lowercase()
    val shown = if (q.isEmpty()) rows else rows.filter {
        it.id.toString().startsWith(q) ||
            it.title.lowercase().contains(q) ||
            it.project.lowercase().contains(q) ||
            it.machine.lowercase().contains(q)
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp)
            .clip(RoundedCornerShape(10.dp)).background(Color(0xFF2C2C2E)),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Tag cuộc chat", color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            if (loading) {
                // The small spinner stays visible until any of the paths above sets `loading` to
                // false.
                CircularProgressIndicator(Modifier.padding(start = 8.dp).size(12.dp),
                    strokeWidth = 1.5.dp)
            }
            // The weighted empty Box takes the leftover width, which pushes the close icon to the
            // right edge.
            Box(Modifier.weight(1f))
            Icon(Icons.Default.Close, contentDescription = "Đóng bảng tag",
                modifier = Modifier.size(14.dp).clickable(onClick = onClose), tint = Color.White)
        }
        // The list grows with its content up to 220dp and scrolls past that.
        LazyColumn(Modifier.heightIn(max = 220.dp)) {
            items(shown, key = { it.id }) { row ->
                MentionRowItem(row, onPick)
            }
            // The empty message waits for loading to finish, so an in-progress fetch does not show
            // "no conversations".
            if (!loading && shown.isEmpty()) {
                item {
                    // Distinguish "fetch failed" (show the reason, orange) from
                    // "user has no conversations" (neutral).
                    val msg =
                        if (rows.isEmpty()) failNote ?: "Tài khoản chưa có cuộc chat nào"
                        else "Không có cuộc chat nào khớp"
                    // Orange appears only when nothing loaded and a reason was recorded. When rows
                    // exist but the query hides them all, the neutral no-match text is shown.
                    val isError = rows.isEmpty() && failNote != null
                    Text(msg, modifier = Modifier.padding(12.dp),
                        color = if (isError) AgsColors.orange else Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp)
                }
            }
        }
    }
}

/** Một dòng ứng viên @: tên, dự án · máy, chấm xanh khi đang chạy, 🔌 khi cho cộng tác. */
@Composable
private fun MentionRowItem(row: MentionRow, onPick: (MentionRow) -> Unit) {
    // `clickable` comes before `padding`, so the padded area is also tappable and the whole row
    // hands itself to `onPick`.
    Row(
        Modifier.fillMaxWidth().clickable { onPick(row) }.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The 7dp dot is green for a running conversation and dim white otherwise.
        Box(Modifier.size(7.dp).clip(CircleShape).background(if (row.running) Color(0xFF30D158) else Color.White.copy(alpha = 0.25f)))
        Column(Modifier.weight(1f)) {
            Text(row.label, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only non-empty project and machine values are joined. For example, project "demo"
            // with machine "" gives "demo", and both empty gives no subtitle line.
            val sub = listOf(row.project, row.machine).filter { it.isNotEmpty() }.joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, maxLines = 1)
        }
        if (row.plug) Text("🔌", fontSize = 12.sp)
        // The id is always shown, even when the label is cut off by the ellipsis.
        Text("#${row.id}", color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp)
    }
}
