package com.selvalio.ags.ui.chat

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.selvalio.ags.data.AgsInbox
import com.selvalio.ags.util.SharedCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chọn file đã nhận trong Inbox để đính kèm.
 * Dialog toàn màn hình tự dựng: danh sách file Inbox (và file trên bàn) có checkbox,
 * nút đính kèm trả List<Uri> FileProvider (cache).
 */
@Composable
fun InboxAttachPicker(onDismiss: () -> Unit, onPick: (List<Uri>) -> Unit,
                      remote: List<InboxRemoteFile> = emptyList(),
                      onDownloadRemote: (InboxRemoteFile) -> AgsInbox.Item? = { null }) {
  // ensure runs on every recomposition, and before the first AgsInbox.list() read inside remember
  // below.
  val ctx = LocalContext.current
  AgsInbox.ensure(ctx)
  // ---- STATE & LOGIC: danh sách + chọn + xuất Uri (FileProvider cache)
  var items by remember { mutableStateOf(AgsInbox.list()) }
  // sel holds AgsInbox item ids and selRemote holds InboxRemoteFile.fileID values. Because they
  // are sets, toggling adds or removes an id, and one id can never be counted twice.
  var sel by remember { mutableStateOf(setOf<String>()) }
  var selRemote by remember { mutableStateOf(setOf<String>()) }
  // busy is true from the tap on the attach button until the export finishes. While it is set, the
  // button shows a spinner and ignores taps.
  var busy by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // Keyed on AgsInbox.rev, so the list reloads on first composition and again whenever rev
  // changes. Selected ids that drop out of the new list stay in sel but are not exported, because
  // export filters over items.
  LaunchedEffect(AgsInbox.rev) { items = AgsInbox.list() }
  // Counts both kinds of selection, for example 2 Inbox files plus 1 desk file gives n = 3 and the
  // label "Đính kèm (3)".
  val n = sel.size + selRemote.size

  // Turning off usePlatformDefaultWidth lets the fillMaxSize column below cover the whole screen,
  // not a platform-sized dialog box.
  Dialog(onDismissRequest = onDismiss,
      properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(Modifier.fillMaxSize().background(Color(0xFF171A21)).padding(top = 40.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Dismisses without calling onPick.
        TextButton(onClick = onDismiss) { }
        Text("Đính kèm từ Inbox", color = Color.White, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        // Copying and downloading run off the main thread while the spinner shows. The busy flag
        // and the enabled state keep a second tap from starting another pass.
        TextButton(onClick = {
          if (n == 0 || busy) return@TextButton
          busy = true
          scope.launch {
          // The list is built on the IO dispatcher, with Inbox files first and then desk files,
          // each in on-screen order. The lines after withContext run back on the scope's
          // dispatcher.
          val uris = withContext(Dispatchers.IO) { ArrayList<Uri>().also { uris ->
          for (it in items.filter { sel.contains(it.id) }) {
            // The Uri is made for the file that SharedCache.shareable returns, not for the item's
            // own path.
            val cached = SharedCache.shareable(ctx, File(it.path))
            // FileProvider.getUriForFile needs this authority to match a provider with a path that
            // covers the cached file. Otherwise it throws IllegalArgumentException.
            uris.add(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", cached))
          }
          // File trên bàn: tải về bộ đệm tạm rồi FileProvider, hòa chung danh sách
          for (r in remote.filter { selRemote.contains(it.fileID) }) {
            // A null result skips that file without any notice. The default onDownloadRemote
            // always returns null, so desk selections export nothing unless the caller supplies a
            // downloader, which runs here on the IO thread.
            val it = onDownloadRemote(r) ?: continue
            val cached = SharedCache.shareable(ctx, File(it.path))
            uris.add(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", cached))
          }
          } }
          busy = false
          // If every download returns null and no Inbox file is picked, the dialog closes without
          // onPick being called.
          if (uris.isNotEmpty()) onPick(uris)
          // The dialog closes after every completed pass, whether or not anything was picked.
          onDismiss()
          }
        }, enabled = n > 0 && !busy) {
          // The spinner replaces the label while busy, so the button keeps its place in the header
          // row.
          if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color(0xFF0A84FF), strokeWidth = 2.dp)
          else Text(InboxAttachLogic.attachLabel(n), color = if (n > 0) Color(0xFF0A84FF) else Color.White.copy(alpha = 0.35f), fontSize = 17.sp)
        }
      }
      LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // A message is shown only when both lists are empty. If either list has entries,
        // emptyMessage returns null and no message appears.
        val empty = InboxAttachLogic.emptyMessage(items.isEmpty(), remote.isEmpty())
        if (empty != null) item { Text(empty, color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp, modifier = Modifier.padding(24.dp)) }
        // File trên bàn: chọn để tải về khi gửi
        if (remote.isNotEmpty()) {
          item { Text("File trên bàn", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp)) }
          // LazyColumn needs unique keys, so each fileID must appear only once in remote.
          items(remote, key = { it.fileID }) { f ->
            val picked = selRemote.contains(f.fileID)
            // The row and its checkbox toggle the same set. picked is read at composition, so each
            // tap flips the state shown on screen.
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { selRemote = if (picked) selRemote - f.fileID else selRemote + f.fileID },
                verticalAlignment = Alignment.CenterVertically) {
              Checkbox(checked = picked, onCheckedChange = { selRemote = if (picked) selRemote - f.fileID else selRemote + f.fileID },
                  colors = CheckboxDefaults.colors(checkedColor = Color(0xFF0A84FF)))
              Text(f.name, color = Color.White, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
              Text("tải lúc gửi", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp)
            }
          }
        }
        // Keys use the Inbox item id, which must be unique within items and is the same value
        // stored in sel.
        items(items, key = { it.id }) { entry ->
          val picked = sel.contains(entry.id)
          Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { sel = if (picked) sel - entry.id else sel + entry.id },
              verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = picked, onCheckedChange = { sel = if (picked) sel - entry.id else sel + entry.id },
                colors = CheckboxDefaults.colors(checkedColor = Color(0xFF0A84FF)))
            Text(entry.name, color = Color.White, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
          }
        }
      }
    }
  }
}

/** Một file trên bàn (máy tính) chưa tải về: tải lúc gửi. */
data class InboxRemoteFile(val fileID: String, val name: String)

/** Chữ của bảng chọn Inbox. */
object InboxAttachLogic {
  /**
   * n = 0 or below gives the bare label; n = 3 gives "Đính kèm (3)".
   */
  fun attachLabel(n: Int): String = if (n > 0) "Đính kèm ($n)" else "Đính kèm"

  /** null khi còn file để chọn. */
  fun emptyMessage(inboxEmpty: Boolean, remoteEmpty: Boolean): String? =
    if (inboxEmpty && remoteEmpty) "Inbox chưa có file nào" else null
}
