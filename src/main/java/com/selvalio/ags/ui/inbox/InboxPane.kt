/*
 * Shows the local inbox as a list and lets the user add, open, play, share, rename, delete and
 * process its items. Items come in through the photo picker, the document picker, the clipboard,
 * the recorder or one of the AI sheets. All UI state lives in remembered values inside InboxPane.
 * The list is held in one MutableState that is reloaded from AgsInbox.list() after every change
 * made here, and again whenever AgsInbox.rev changes. Row menus and the add menu set flags that
 * open full-width dialogs. importUri copies a content URI into a cache file before handing it to
 * AgsInbox.importFile.
 */
package com.selvalio.ags.ui.inbox

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AgsInbox
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.view.FileViewerScreen
import com.selvalio.ags.ui.view.JsonfFormContent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The pane keeps its own selection, playback, toast and dialog state. Every data change goes
 * through AgsInbox and then reassigns items, so the list always shows what AgsInbox.list() last
 * returned.
 */
@Composable
fun InboxPane(session: AGSSession, target: ConvTarget, mockMode: Boolean, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // ensure and init sit directly in the composable body, so they run on every recomposition,
    // before rev and list() are read.
    AgsInbox.ensure(ctx)
    ViewerCenter.init(ctx)
    // rev is read here so it can key the LaunchedEffect below; a change in its value reloads the
    // list.
    val rev = AgsInbox.rev
    // The initial list is computed once. After that the value changes only by explicit
    // reassignment, here or inside importUri, which receives this state so it can refresh the list
    // itself.
    val items = remember { mutableStateOf(AgsInbox.list()) }
    var viewerOpen by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    var addOpen by remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<AgsInbox.Item?>(null) }
    var selecting by remember { mutableStateOf(false) }
    // Selection stores item ids, not items. The chosen list is rebuilt by filtering the current
    // items, so ids of deleted items simply stop counting.
    val selected = remember { mutableStateOf(setOf<String>()) }
    val aiBusy = remember { mutableStateOf(false) } // nhãn mục "tạo ảnh AI" khi đang chạy nền
    var showRecorder by remember { mutableStateOf(false) }      // ghi âm
    var showConvert by remember { mutableStateOf(false) }       // chuyển đổi giọng nói
    var convertInitial by remember { mutableStateOf<AgsInbox.Item?>(null) }
    var showTranscribe by remember { mutableStateOf(false) }    // viết lời (speech-to-text)
    var transcribeItem by remember { mutableStateOf<AgsInbox.Item?>(null) }
    var showSummarize by remember { mutableStateOf(false) }     // tóm tắt
    var summarizeItem by remember { mutableStateOf<AgsInbox.Item?>(null) }
    var showAgentChat by remember { mutableStateOf(false) }     // Chat / Agent
    var agentChatItem by remember { mutableStateOf<AgsInbox.Item?>(null) }
    var showImageStudio by remember { mutableStateOf(false) }   // tạo ảnh AI
    var renaming by remember { mutableStateOf<AgsInbox.Item?>(null) }
    var playing by remember { mutableStateOf<String?>(null) }   // id của bản ghi âm đang nghe
    // A one-element array holds the current MediaPlayer, so the local listen function can swap it
    // without creating Compose state. Replacing the player therefore never triggers a
    // recomposition.
    val player = remember { arrayOfNulls<MediaPlayer>(1) }
    // Releases whichever player is current when the pane leaves composition.
    DisposableEffect(Unit) { onDispose { player[0]?.release() } }

    // Mở tệp trong trình xem (thành một tab của ViewerCenter).
    fun view(item: AgsInbox.Item) {
        // The item is added to ViewerCenter as a tab. The viewer itself is drawn only while
        // viewerOpen is true and tabs is not empty.
        ViewerCenter.open(ViewItem.local(item.path))
        viewerOpen = true
    }
    // Nghe / dừng một bản âm thanh; nghe bản khác thì dừng bản đang phát.
    fun listen(item: AgsInbox.Item) {
        // Releasing first means at most one player exists. Example: while A plays, tapping A
        // releases it, clears playing and returns; tapping B releases A, then creates and starts a
        // player for B.
        player[0]?.release(); player[0] = null
        if (playing == item.id) { playing = null; return }
        runCatching {
            player[0] = MediaPlayer()
            player[0]!!.apply {
                // prepare() is synchronous. The completion listener clears playing, so that row's
                // menu is rebuilt with playing = false.
                setDataSource(item.path); setOnCompletionListener { playing = null }; prepare(); start()
            }
            // playing is set only after start() returns. A failure in any step lands in onFailure,
            // which releases the partial player and shows the error message.
            playing = item.id
        }.onFailure { player[0]?.release(); player[0] = null; toast = "Không phát được: ${it.message}" }
    }
    // Các mục của menu 3 chấm (InboxMenus.rowMenuLabels).
    fun rowAction(title: String, item: AgsInbox.Item) {
        // Dispatch matches the exact title strings produced by InboxMenus.rowMenuLabels. A title
        // with no branch here does nothing, so a label change there needs the same change here.
        when (title) {
            "Chọn nhiều" -> { selecting = true; selected.value = setOf(item.id) }
            "Nghe", "Dừng" -> listen(item)
            "Xem" -> view(item)
            "Chia sẻ" -> GSharing.shareItems(ctx, listOf(item))
            "Đổi tên" -> renaming = item
            "Xuất xứ" -> toast = "Xuất xứ: ${item.source}, " +
                SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("vi")).format(Date(item.importedAt))
            "Chuyển đổi…" -> { convertInitial = item; showConvert = true }
            "Dịch lời" -> { transcribeItem = item; showTranscribe = true }
            "Chat với Agent" -> { agentChatItem = item; showAgentChat = true }
            "Làm sạch + tóm tắt" -> { summarizeItem = item; showSummarize = true }
            "Xoá" -> { AgsInbox.delete(item); items.value = AgsInbox.list() }
        }
    }

    // Debug seed: intent extra để mở đúng sheet đang test (chỉ debug build).
    LaunchedEffect(Unit) {
        // The seed runs once per composition entry, and only in debug builds whose context is an
        // Activity. The when takes the first extra that is set, in the order listed, so only one
        // seed acts.
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        val act = (ctx as? Activity) ?: return@LaunchedEffect
        when {
            act.intent.getBooleanExtra("ags.debug.seedInboxMenu", false) -> {
                // Mock items are seeded only when the inbox is empty. The list is then reloaded so
                // that firstOrNull sees the seeded items.
                if (items.value.isEmpty()) AgsInbox.seedMock()
                items.value = AgsInbox.list()
                menuFor = items.value.firstOrNull() // mở menu 3 chấm của item đầu
            }
            act.intent.getBooleanExtra("ags.debug.seedInboxAdd", false) -> addOpen = true
            act.intent.getBooleanExtra("ags.debug.seedInboxRec", false) ||
                act.intent.getBooleanExtra("ags.debug.inboxRecLab", false) ||
                act.intent.getBooleanExtra("ags.debug.inboxRecRunning", false) -> showRecorder = true
            act.intent.getBooleanExtra("ags.debug.seedConvert", false) ||
                act.intent.getBooleanExtra("ags.debug.seedConvertDone", false) -> {
                    if (items.value.isEmpty()) AgsInbox.seedMock()
                    items.value = AgsInbox.list()
                    // Prefers the first .m4a or .txt item and falls back to the first item. If the
                    // list is still empty, the result is null and ConvertSheet opens with no
                    // initial item, as it does from the add menu.
                    convertInitial = items.value.firstOrNull { it.name.endsWith(".m4a") || it.name.endsWith(".txt") }
                        ?: items.value.firstOrNull()
                    showConvert = true
            }
            act.intent.getBooleanExtra("ags.debug.seedTranscribe", false) ||
                act.intent.getBooleanExtra("ags.debug.seedTranscribeDone", false) -> {
                    if (items.value.isEmpty()) AgsInbox.seedMock()
                    items.value = AgsInbox.list()
                    val a = items.value.firstOrNull { InboxMenus.isAudio(it) || InboxMenus.isVideo(it) }
                    // The sheet opens only if a matching item exists, because the transcribe
                    // dialog is drawn only while transcribeItem is non-null.
                    if (a != null) { transcribeItem = a; showTranscribe = true }
            }
            act.intent.getBooleanExtra("ags.debug.seedSummarize", false) ||
                act.intent.getBooleanExtra("ags.debug.seedSummarizeDone", false) -> {
                    if (items.value.isEmpty()) AgsInbox.seedMock()
                    items.value = AgsInbox.list()
                    val t = items.value.firstOrNull { InboxMenus.isTextSummary(it) }
                    if (t != null) { summarizeItem = t; showSummarize = true }
            }
            act.intent.getBooleanExtra("ags.debug.seedAgentChat", false) -> {
                if (items.value.isEmpty()) AgsInbox.seedMock()
                items.value = AgsInbox.list()
                val c = items.value.firstOrNull { InboxMenus.canChat(it) }
                if (c != null) { agentChatItem = c; showAgentChat = true }
            }
            act.intent.getBooleanExtra("ags.debug.seedImageStudio", false) ||
                act.intent.getBooleanExtra("ags.debug.seedImageDone", false) -> showImageStudio = true
            act.intent.getBooleanExtra("ags.debug.seedInbox", false) -> {
                // This extra only fills an empty inbox and opens no sheet.
                if (items.value.isEmpty()) { AgsInbox.seedMock(); items.value = AgsInbox.list() }
            }
        }
    }
    // Inbox đổi (rev tăng) → làm mới danh sách.
    LaunchedEffect(rev) {
        // This also runs on first composition, which repeats the list() call made for the initial
        // state.
        items.value = AgsInbox.list()
    }
    // Keyed on toast, so each new message restarts the 2200 ms timer. Assigning the same text
    // again leaves the state unchanged and does not restart it.
    LaunchedEffect(toast) { if (toast != null) { delay(2200); toast = null } }

    // Bộ chọn ảnh/video và tệp
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        uris.forEach { importUri(ctx, items, { toast = it }, it, null) }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { importUri(ctx, items, { toast = it }, it, null) }
    }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Inbox", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f))
                // Chọn nhiều: chia sẻ hoặc xoá các tệp đã chọn, "Xong" để thôi chọn.
                if (selecting) {
                    // chosen is recomputed on each recomposition from the current list, so the
                    // button counts reflect deletions at once.
                    val chosen = items.value.filter { it.id in selected.value }
                    TextButton(onClick = { GSharing.shareItems(ctx, chosen) }, enabled = chosen.isNotEmpty()) { Text("Chia sẻ (${chosen.size})") }
                    // Deletes every chosen item, reloads the list and empties the selection, but
                    // keeps selection mode on until "Xong" is pressed.
                    TextButton(onClick = { chosen.forEach { AgsInbox.delete(it) }; items.value = AgsInbox.list(); selected.value = emptySet() },
                        enabled = chosen.isNotEmpty()) { Text("Xoá", color = AgsColors.red) }
                    TextButton(onClick = { selecting = false; selected.value = emptySet() }) { Text("Xong") }
                }
                Box {
                    Icon(Icons.Default.Add, "Thêm", tint = AgsColors.blue,
                        modifier = Modifier.size(28.dp).clickable { addOpen = true }.padding(4.dp))
                    DropdownMenu(expanded = addOpen, onDismissRequest = { addOpen = false }) {
                        DropdownMenuItem(text = { Text("Ảnh & video") },
                            onClick = {
                                addOpen = false
                                pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                            },
                            leadingIcon = { Icon(Icons.Outlined.Image, null) })
                        DropdownMenuItem(text = { Text("Tệp") },
                            onClick = { addOpen = false; pickFile.launch(arrayOf("*/*")) },
                            leadingIcon = { Icon(Icons.Outlined.InsertDriveFile, null) })
                        DropdownMenuItem(text = { Text("Ghi âm") },
                            onClick = { addOpen = false; showRecorder = true },
                            leadingIcon = { Icon(Icons.Outlined.Mic, null) })
                        DropdownMenuItem(text = { Text(InboxMenus.addLabelAi(aiBusy.value)) },
                            onClick = { addOpen = false; showImageStudio = true },
                            leadingIcon = { Icon(Icons.Outlined.AutoAwesome, null) })
                        DropdownMenuItem(text = { Text("Chuyển đổi giọng nói") },
                            onClick = { addOpen = false; convertInitial = null; showConvert = true },
                            leadingIcon = { Icon(Icons.Outlined.GraphicEq, null) })
                        DropdownMenuItem(text = { Text("Dán") },
                            onClick = {
                                addOpen = false
                                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = cm.primaryClip
                                if (clip == null || clip.itemCount == 0) {
                                    toast = "Bộ nhớ tạm đang trống"
                                } else {
                                    val item = clip.getItemAt(0)
                                    if (item.uri != null) {
                                        importUri(ctx, items, { toast = it }, item.uri!!, null)
                                    } else if (!item.text.isNullOrBlank()) {
                                        AgsInbox.importBytes("paste.txt", item.text.toString().toByteArray(Charsets.UTF_8), "paste", "file")
                                        items.value = AgsInbox.list()
                                    } else {
                                        toast = "Bộ nhớ tạm đang trống"
                                    }
                                }
                            },
                            leadingIcon = { Icon(Icons.Outlined.ContentPaste, null) })
                    }
                }
            }
            // The empty state shows whenever the current list is empty, including right after the
            // last item is deleted.
            if (items.value.isEmpty()) {
                Column(Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Outlined.Inbox, "Inbox", tint = AgsColors.secondaryLabel, modifier = Modifier.size(40.dp))
                    Text("Inbox trống", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
                    Text("Bấm + để thêm tệp.", color = AgsColors.secondaryLabel, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
            } else {
                LazyColumn(Modifier.fillMaxSize().padding(top = 4.dp)) {
                    // Keying rows by id keeps each row's composition, and its dropdown, tied to
                    // the same item across list reloads.
                    items(items.value, key = { it.id }) { item ->
                        val checked = item.id in selected.value
                        Box {
                            GFileRow(item, checked, showCheck = selecting,
                                onToggle = { selected.value = if (checked) selected.value - item.id else selected.value + item.id },
                                onOpen = { view(item) },
                                onShare = { GSharing.shareItems(ctx, listOf(item)) },
                                onMore = { menuFor = item })
                            // Each row owns a dropdown, but it expands only when menuFor has this
                            // row's id, so at most one row menu is open. Clicking an entry clears
                            // menuFor before running the action, so dialogs open with the menu
                            // already closed.
                            DropdownMenu(expanded = menuFor?.id == item.id, onDismissRequest = { menuFor = null }) {
                                InboxMenus.rowMenuLabels(item, playing = playing == item.id).forEach { e ->
                                    if (e.isDivider) HorizontalDivider()
                                    else DropdownMenuItem(
                                        text = { Text(e.title, color = if (e.destructive) AgsColors.red else Color.Unspecified) },
                                        enabled = e.enabled,
                                        onClick = { menuFor = null; rowAction(e.title, item) })
                                }
                            }
                        }
                    }
                }
            }
        }
        // The toast is declared after the Column, so it draws on top of the list, centered near
        // the top.
        toast?.let {
            Text(it, color = Color.White, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp)
                    .background(Color(0xFF2C2C2E), RoundedCornerShape(50)).padding(horizontal = 16.dp, vertical = 10.dp))
        }
        // FileViewer với form JSONF của từng tệp.
        if (viewerOpen && ViewerCenter.tabs.isNotEmpty()) {
            FileViewerScreen(session, target, null, mockMode, { viewerOpen = false }) { fileItem: ViewItem ->
                JsonfFormContent(session, target, fileItem.sourcePath, mockMode, fileItem.heThong == true, null,
                    { viewerOpen = false }, { false })
            }
        }
        // The text field state is keyed by item id, so opening rename for another item starts from
        // that item's name.
        renaming?.let { item ->
            var name by remember(item.id) { mutableStateOf(item.name) }
            AlertDialog(onDismissRequest = { renaming = null },
                title = { Text("Đổi tên") },
                text = { OutlinedTextField(name, { name = it }, singleLine = true) },
                confirmButton = {
                    TextButton(onClick = {
                        renaming = null
                        if (name.isNotBlank() && name != item.name && AgsInbox.rename(item, name.trim()) == null) toast = "Không đổi tên được"
                        items.value = AgsInbox.list()
                    }) { Text("Đổi tên") }
                },
                dismissButton = { TextButton(onClick = { renaming = null }) { Text("Huỷ") } })
        }
        // usePlatformDefaultWidth = false lets the recorder fill the screen width. A null saved
        // value reports that nothing was stored, and the dialog closes either way.
        if (showRecorder) {
            Dialog(onDismissRequest = { showRecorder = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)) {
                RecordingScreen(onClose = { showRecorder = false }, onSaved = { saved ->
                    showRecorder = false
                    items.value = AgsInbox.list()
                    toast = if (saved != null) "Đã lưu ${saved.name}" else "Không lưu được bản ghi"
                })
            }
        }
        if (showConvert) {
            Dialog(onDismissRequest = { showConvert = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)) {
                // onDone only reloads the list and shows a toast; the sheet stays open until
                // onClose or dismissal.
                ConvertSheet(initial = convertInitial, onClose = { showConvert = false }, onDone = { out ->
                    items.value = AgsInbox.list()
                    toast = "Đã lưu ${out.name}"
                })
            }
        }
        // Both the item and the flag must be set. Closing clears only the flag, so the last item
        // stays in state until a new one replaces it.
        transcribeItem?.let { tItem ->
            if (showTranscribe) {
                Dialog(onDismissRequest = { showTranscribe = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false)) {
                    TranscribeSheet(item = tItem, onClose = { showTranscribe = false }, onDone = { out ->
                        items.value = AgsInbox.list()
                        toast = "Đã lưu ${out.name}"
                    })
                }
            }
        }
        // Works like the transcribe dialog: closing clears showSummarize while summarizeItem stays
        // set.
        summarizeItem?.let { sItem ->
            if (showSummarize) {
                Dialog(onDismissRequest = { showSummarize = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false)) {
                    SummarizeSheet(item = sItem, onClose = { showSummarize = false }, onDone = { out ->
                        items.value = AgsInbox.list()
                        toast = "Đã lưu ${out.name}"
                    })
                }
            }
        }
        agentChatItem?.let { cItem ->
            if (showAgentChat) {
                Dialog(onDismissRequest = { showAgentChat = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false)) {
                    // The chat sheet has no onDone, so nothing here reloads the list after a chat.
                    ModelChatSheet(attachment = cItem, onClose = { showAgentChat = false })
                }
            }
        }
        if (showImageStudio) {
            // Both close paths reset aiBusy, so the add menu label built by addLabelAi does not
            // stay in the busy state after the sheet is gone.
            Dialog(onDismissRequest = { showImageStudio = false; aiBusy.value = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)) {
                ImageStudioSheet(onClose = { showImageStudio = false; aiBusy.value = false },
                    onDone = { out ->
                        items.value = AgsInbox.list()
                        toast = "Đã lưu ${out.name}"
                    },
                    onBusy = { aiBusy.value = it })
            }
        }
    }
}

/**
 * Imports one URI and reports errors through msg rather than throwing.
 */
private fun importUri(ctx: Context, items: MutableState<List<AgsInbox.Item>>, msg: (String) -> Unit, uri: Uri, nameHint: String?) {
    runCatching {
        // The name comes from the hint or from the text after the last '/' of the URI's last path
        // segment, falling back to "file". Example: a last segment of "primary:Download/a.pdf"
        // gives "a.pdf".
        val name = nameHint ?: (uri.lastPathSegment?.substringAfterLast('/') ?: "file")
        // The stream is copied to a cache file, not into memory, then imported. If openInputStream
        // returns null, nothing is imported and no message is shown, yet the list is still reloaded.
        ctx.contentResolver.openInputStream(uri)?.use { ins ->
            val tmp = File(ctx.cacheDir, "inbox-tmp-${System.nanoTime()}")
            // The temp file is deleted in finally even if importFile throws. That exception then
            // reaches runCatching and becomes the "Không nhập được" message.
            try { tmp.outputStream().use { ins.copyTo(it) }; AgsInbox.importFile(tmp, name, "import") } finally { tmp.delete() }
        }
        // Reloading here keeps the pane's list in step after each single import.
        items.value = AgsInbox.list()
    }.onFailure { msg("Không nhập được: ${it.message}") }
}
