/*
 * Renders the collaboration tab for one conversation. It has a Remote Access switch, a list of
 * collaborator ids with remove buttons, a user search for adding collaborators, and a copyable
 * sample message. A LaunchedEffect loads the Remote config once per convId/mock pair. Every edit
 * goes through push, which sends the enabled flag and the full collaborator list together, then
 * replaces remote with the returned value. In mock mode no network call is made, and push echoes
 * its inputs back with sample "mock"; outcomes are reported outward through onState and onToast.
 */
package com.selvalio.ags.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tab Cộng tác: bật/tắt Remote Access và quản lý thành viên cộng tác; đổi là có hiệu lực ngay. */
@Composable
fun CollabTab(session: AGSSession, target: ConvTarget, convId: Int, mock: Boolean,
              onState: (Boolean) -> Unit, onToast: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Placeholder until the first load: disabled, no collaborators and an empty sample, so the
    // sample box shows its hint text.
    var remote by remember { mutableStateOf(HostClient.Remote(false, emptyList(), "")) }
    // Starts true in mock mode so the switch is usable at once. Otherwise it turns true only after
    // a successful fetch, and a failed fetch leaves the switch disabled.
    var loaded by remember { mutableStateOf(mock) }
    var busy by remember { mutableStateOf(false) }
    // The MutableState holder itself is kept so that searchCollabUsers can be handed the holder
    // rather than a snapshot string.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    var results by remember { mutableStateOf(emptyList<HostClient.CloudUser>()) }
    // Caches users picked from search results by id, so collaborator rows can show a name and
    // email. Ids not picked during this composition show as the raw id.
    val known = remember { mutableStateMapOf<String, HostClient.CloudUser>() }
    val copiedState = remember { mutableStateOf(false) }
    var copied by copiedState
    // Rebuilt only when target changes, not on every recomposition.
    val client = remember(target) { HostClient(ctx, session, target) }

    // Lưu cấu hình; bỏ qua khi đang bận, mock thì không gọi mạng.
    fun push(enabled: Boolean, collab: List<String>) {
        // A change made while a save is in flight is dropped, not queued. The switch and remove
        // icons are also disabled while busy.
        if (busy) return
        busy = true
        scope.launch {
            // Each call sends the complete desired state. On success the returned Remote replaces
            // local state, so remote shows what came back rather than what was requested.
            runCatching { if (mock) HostClient.Remote(enabled, collab, "mock") else withContext(Dispatchers.IO) { pushRemoteInject(client, convId, enabled, collab) } }
                .onSuccess { remote = it; onState(it.enabled) }
                .onFailure { onToast("Không lưu được: ${it.message}") }
            // Cleared after both success and failure, which re-enables the switch and the remove
            // icons.
            busy = false
        }
    }

    // Nạp trạng thái (mock thì bỏ qua mạng).
    LaunchedEffect(convId, mock) {
        if (mock) return@LaunchedEffect
        runCatching { withContext(Dispatchers.IO) { fetchRemoteInject(client, convId) } }
            .onSuccess { remote = it; loaded = true; onState(it.enabled) }
            .onFailure { if (it is CancellationException) throw it; onToast("Không đọc được cấu hình cộng tác") }
    }
    // Tìm người cộng tác (debounce 300ms, cần ít nhất 2 ký tự).
    LaunchedEffect(query) {
        // Each keystroke restarts this effect and cancels the pending delay, so the search runs
        // only after 300 ms without typing. For example, " a " trims to length 1 and just clears
        // results.
        if (query.trim().length < 2) { results = emptyList(); return@LaunchedEffect }
        delay(300)
        // Any failure in the search yields an empty list instead of an error.
        results = runCatching { withContext(Dispatchers.IO) { searchCollabUsers(client, queryState) } }.getOrDefault(emptyList())
    }

    // Khối cộng tác: bật/tắt master + quản lý collab + sao chép câu mẫu.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White.copy(.08f)).padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Remote Access", color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // Toggling keeps the current collaborator list and changes only the flag.
            Switch(remote.enabled, { v -> push(v, remote.collab) }, enabled = loaded && !busy)
        }
        Text("Cho máy khác nhắn việc vào cuộc chat này. Đổi là có hiệu lực ngay.", color = Color.White.copy(.5f), fontSize = 12.sp)

        Text("THÀNH VIÊN CỘNG TÁC", color = Color.White.copy(.5f), fontSize = 12.sp)
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White.copy(.08f)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (remote.collab.isEmpty()) Text("Chưa có ai.", color = Color.White.copy(.5f), fontSize = 15.sp)
            for (u in remote.collab) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Falls back to the raw id when the user isn't cached or has an empty
                        // name.
                        Text(known[u]?.name?.takeIf { it.isNotEmpty() } ?: u, color = Color.White, fontSize = 15.sp)
                        known[u]?.email?.takeIf { it.isNotEmpty() }?.let { Text(it, color = Color.White.copy(.5f), fontSize = 12.sp) }
                    }
                    Icon(Icons.Default.Cancel, contentDescription = "Gỡ", tint = Color.White.copy(.5f), modifier = Modifier.size(22.dp).clickable(enabled = !busy) {
                        // Saves the list with this id removed; the filter drops every occurrence
                        // of it.
                        push(remote.enabled, remote.collab.filter { it != u })
                    })
                }
            }
            BasicTextField(query, { query = it },
                textStyle = TextStyle(color = Color.White, fontSize = 15.sp), singleLine = true, cursorBrush = SolidColor(Color.White),
                decorationBox = { inner -> if (query.isEmpty()) Text("Tìm người để thêm (tên hoặc email)", color = Color.White.copy(.3f), fontSize = 15.sp); inner() })
            for (cu in results) {
                Column(Modifier.fillMaxWidth().clickable {
                    // Clearing query restarts the search effect, which also keeps results empty.
                    // Picking someone already listed only caches them and saves nothing.
                    known[cu.id] = cu; query = ""; results = emptyList()
                    if (!remote.collab.contains(cu.id)) push(remote.enabled, remote.collab + cu.id)
                }) {
                    Text(cu.name.ifEmpty { cu.id }, color = Color.White, fontSize = 15.sp)
                    if (cu.email.isNotEmpty()) Text(cu.email, color = Color.White.copy(.5f), fontSize = 12.sp)
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("LỜI NHẮN MẪU", color = Color.White.copy(.5f), fontSize = 12.sp, modifier = Modifier.weight(1f))
            // Copying is allowed only while enabled with a non-empty sample. The same flag dims
            // the icon and label to 40% alpha.
            val ok = remote.enabled && remote.sample.isNotEmpty()
            val bg = if (copied) Color(0xFF30D158).copy(.25f) else Color(0xFF0A84FF).copy(.2f)
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(bg).clickable(enabled = ok) {
                    val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cb.setPrimaryClip(ClipData.newPlainText("mẫu", remote.sample))
                    // copiedState is passed as the holder so that resetCopiedAfterDelay can write
                    // it from the launched coroutine.
                    copied = true; scope.launch { resetCopiedAfterDelay(copiedState) }
                }.padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (copied) Icons.Default.Check else Icons.Default.ContentCopy, null, Modifier.size(14.dp), tint = Color.White.copy(if (ok) 1f else .4f))
                Text(if (copied) "Đã sao chép" else "Sao chép", color = Color.White.copy(if (ok) 1f else .4f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The sample is capped at 96 dp and scrolls inside its box. Text alpha follows only
        // enabled, so an enabled config with an empty sample shows the hint at .9 alpha.
        Text(
            if (remote.enabled && remote.sample.isNotEmpty()) remote.sample else "Bật Remote Access mới có lời nhắn mẫu.",
            Modifier.fillMaxWidth().heightIn(max = 96.dp).clip(RoundedCornerShape(10.dp)).background(Color.White.copy(.08f)).verticalScroll(rememberScrollState()).padding(12.dp),
            color = Color.White.copy(if (remote.enabled) .9f else .5f), fontSize = 12.sp, fontFamily = FontFamily.Monospace,
        )
    }
}
