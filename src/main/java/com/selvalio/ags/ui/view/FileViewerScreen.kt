/*
 * Shows the currently selected ViewerCenter item full screen, with a copy menu, sharing and
 * pull-down or button close. A left panel lists the open tabs and then the conversation's
 * upload-queue history. History is fetched once per conversation, and more pages are fetched
 * whenever the "more" row is composed, up to 50 entries. Opening a history entry downloads it on
 * the IO dispatcher and hands it to ViewerCenter. Closing a tab or viewing a remote file reports
 * back through UIQueueSync or markFileSeen, but only for a real conversation outside mock mode.
 * ViewerCenter is global state shared by every composable and helper here, and its rev counter
 * forces the content to redraw.
 */
package com.selvalio.ags.ui.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MenuOpen
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.UIQueueItem
import com.selvalio.ags.data.ViewItem
import com.selvalio.ags.data.ViewOrigin
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.UIQueueClient
import com.selvalio.ags.net.UIQueueSync
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.util.SharedCache
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Màn xem tệp: thanh trên (danh sách, tiêu đề, chép, chia sẻ, đóng — kéo xuống để đóng), thân là
 * [FileViewerContent] của tab đang chọn, danh sách bên trái gồm các tab đang mở và lịch sử tệp của
 * cuộc chat [conv] (null khi mở từ hộp thư).
 */
@Composable
fun FileViewerScreen(
    session: AGSSession,
    target: ConvTarget,
    conv: Int?,
    mockMode: Boolean,
    onClose: () -> Unit,
    renderForm: @Composable (ViewItem) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // A null conv becomes the empty key. Empty is the value the tab-close helper checks to skip
    // server reports, and it is the key under which ViewerCenter's per-conversation maps are read.
    val convKey = conv?.toString().orEmpty()
    val showLeft = remember { mutableStateOf(false) }
    // Keyed on conv, so the history list and its cursor start empty again for another
    // conversation. The other states survive the switch.
    val recent = remember(conv) { mutableStateOf<List<UIQueueItem>>(emptyList()) }
    val nextBefore = remember(conv) { mutableStateOf<String?>(null) }
    val loadingMore = remember { mutableStateOf(false) }
    val supportsPaging = remember { mutableStateOf(false) }
    // opening holds the id of the history entry being fetched, with 0L meaning none. That row is
    // drawn grey while the fetch runs.
    val opening = remember { mutableStateOf(0L) }
    val openError = remember { mutableStateOf<String?>(null) }
    // userClosed is set only on an explicit close, by userDismiss or the pull gesture. It is
    // passed to both ViewerDisposeEffect and detectPullToClose.
    val userClosed = remember { mutableStateOf(false) }
    // pull is the drag distance in pixels. It is rounded and applied as the vertical offset of the
    // whole screen, so the viewer follows the finger.
    val pull = remember { mutableStateOf(0f) }
    var copyMenu by remember { mutableStateOf(false) }

    // Runs again whenever the conversation key changes. Its last expression must be the onDispose
    // result built by ViewerDisposeEffect.
    DisposableEffect(convKey) {
        ViewerCenter.setViewerVisible(true)
        // Back in a conversation whose form was left open: select that form again.
        ViewerCenter.choBung[convKey]?.let { k -> ViewerCenter.tabs.firstOrNull { it.key == k }?.let { ViewerCenter.selected = it.uid } }
        ViewerDisposeEffect(conv?.toString(), userClosed)
    }
    LaunchedEffect(conv) {
        // The inbox case (no conv) and mock mode never fetch history.
        if (conv == null || mockMode) return@LaunchedEffect
        // A null page leaves the history, the cursor and the paging flag unchanged.
        val page = withContext(Dispatchers.IO) { loadQueuePage(ctx, session, conv) } ?: return@LaunchedEffect
        recent.value = page.items; nextBefore.value = page.nextBeforeId; supportsPaging.value = page.supportsPaging
        // The first page is also handed to ViewerCenter under convKey.
        ViewerCenter.setHistory(page.items, convKey)
    }
    val item = ViewerCenter.current
    // Only remote items have a path to mark as seen; any other origin gives null and the effect
    // does nothing.
    val seenPath = (item?.origin as? ViewOrigin.Remote)?.path
    LaunchedEffect(seenPath) {
        // The server call is made only when clearUnseen returns true for this path and
        // conversation.
        if (seenPath != null && conv != null && !mockMode && ViewerCenter.clearUnseen(seenPath, convKey))
            withContext(Dispatchers.IO) { markFileSeen(ctx, session, convKey, seenPath) }
    }
    // With nothing selected, the screen closes. onClose is called from an effect rather than
    // during composition, and the early return skips the rest of the UI.
    if (item == null) { LaunchedEffect(Unit) { onClose() }; return }

    Column(Modifier.fillMaxSize().offset { IntOffset(0, pull.value.roundToInt()) }.background(Color.Black).statusBarsPadding()) {
        // The gesture detector is keyed on convKey, so it restarts with fresh captured values
        // after a conversation switch.
        Row(
            Modifier.fillMaxWidth().pointerInput(convKey) { detectPullToClose(pull, convKey, onClose, userClosed, scope) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { showLeft.value = !showLeft.value },
                content = if (showLeft.value) ComposableSingletonsFileViewerScreen.sidebarIconOpen
                else ComposableSingletonsFileViewerScreen.sidebarIconClosed)
            // When ViewerCenter has no display label, the item's own name is shown instead.
            Text(ViewerCenter.displayLabel(item) ?: item.name, Modifier.weight(1f), color = Color.White, fontSize = 16.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Box {
                IconButton(onClick = { copyMenu = true }, content = ComposableSingletonsFileViewerScreen.copyIcon)
                DropdownMenu(copyMenu, onDismissRequest = { copyMenu = false }) {
                    DropdownMenuItem(text = ComposableSingletonsFileViewerScreen.copySourcePathLabel, onClick = {
                        copyMenu = false; copyText(ctx, item.sourcePath); haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    })
                    DropdownMenuItem(text = ComposableSingletonsFileViewerScreen.copyHttpLinkLabel, onClick = {
                        copyMenu = false
                        scope.launch { FileActionBarShareLink((item.origin as? ViewOrigin.Remote)?.url, ctx, haptic, { AppToast.show(it) }, session, target) }
                    })
                    DropdownMenuItem(text = ComposableSingletonsFileViewerScreen.copyContentLabel, onClick = {
                        copyMenu = false; copyContent(ctx, item); haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    })
                }
            }
            IconButton(onClick = { shareItem(ctx, item) }, content = ComposableSingletonsFileViewerScreen.shareIcon)
            IconButton(onClick = { userDismiss(convKey, onClose, userClosed) }, content = ComposableSingletonsFileViewerScreen.closeIcon)
        }
        // openError is filled by history opening and by page loading, and it stays until the next
        // open attempt clears it.
        openError.value?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = Color(0xFFFF9F0A), fontSize = 13.sp) }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // ViewerCenter.rev is passed as an argument so that bumping it recomposes the content
            // even when the selected item is unchanged.
            FileViewerContent(item, session, target, mockMode, ViewerCenter.rev, onTap = {}, onDismiss = { userDismiss(convKey, onClose, userClosed) }, renderForm)
            // The panel is drawn inside the same Box after the content, so it overlays the content
            // instead of pushing it aside.
            if (showLeft.value) LazyColumn(
                Modifier.width(280.dp).fillMaxHeight().background(Color(0xFF1C1C1E)).pointerInput(Unit) { detectLeftPanelDrag(showLeft) },
            ) {
                // Open tabs come first and history entries follow. The LeftRow ids must stay
                // unique across both kinds, because they serve as the list keys.
                items(ViewerCenter.tabs.map { LeftRow.Tab(it) } + recent.value.map { LeftRow.Hist(it) }, key = { it.id }) { row ->
                    when (row) {
                        is LeftRow.Tab -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(ViewerCenter.displayLabel(row.tab) ?: row.tab.name,
                                Modifier.weight(1f).clickable(onClick = LeftTabSelectAction(row, showLeft)).padding(12.dp),
                                color = if (row.tab.uid == item.uid) Color(0xFF0A84FF) else Color.White, fontSize = 15.sp, maxLines = 1)
                            Icon(Icons.Filled.Close, "Đóng tab", Modifier.size(36.dp).padding(8.dp)
                                .clickable(onClick = LeftTabCloseAction(row, haptic, convKey, mockMode, ctx, session, target)), tint = Color.White)
                        }
                        is LeftRow.Hist -> Text(ViewerCenter.displayTitle(row.it) ?: row.it.title,
                            Modifier.fillMaxWidth().clickable(onClick = HistoryOpenAction(row, conv, scope, mockMode, opening, openError, target, ctx, session, showLeft))
                                .padding(12.dp),
                            color = if (opening.value == row.it.id) Color(0xFF8E8E93) else if (row.it.path in ViewerCenter.unseen[convKey].orEmpty()) Color(0xFF0A84FF) else Color.White,
                            fontSize = 14.sp, maxLines = 1)
                    }
                }
                // The "more" row appears only while a cursor exists and fewer than 50 entries are
                // held. For example, 40 entries with a cursor show it, while 50 show the cap note
                // and stop loading even if a cursor remains.
                if (nextBefore.value != null && recent.value.size < 50) item("more") {
                    ComposableSingletonsFileViewerScreen.loadingMoreRow(this)
                    // Keyed on the list size, loading runs when the row first appears and again
                    // after each page that adds entries. A page that adds nothing new leaves the
                    // size unchanged and does not trigger another load.
                    LaunchedEffect(recent.value.size) {
                        fileViewerScreenLoadMore(conv, nextBefore, loadingMore, ctx, session, recent, supportsPaging, target, openError)
                    }
                } else if (recent.value.size >= 50) item("cap", content = ComposableSingletonsFileViewerScreen.recentCapNote)
            }
        }
    }
}

/** Biểu tượng nút danh sách bên trái: mở hoặc đóng. */
@Composable
internal fun PanelSidebarIcon(open: Boolean) {
    Icon(if (open) Icons.Filled.MenuOpen else Icons.Filled.Menu, "Danh sách tệp", Modifier.size(22.dp), tint = Color.White)
}

/** Người dùng chủ động đóng màn xem. */
internal fun userDismiss(convKey: String, onClose: () -> Unit, userClosed: MutableState<Boolean>) {
    // The flag is set before onClose, so it is already true by the time the screen leaves
    // composition.
    userClosed.value = true
    onClose()
}

/** Chọn một tab rồi đóng danh sách. */
internal fun fileViewerScreenSelectTab(showLeft: MutableState<Boolean>, tab: ViewItem) {
    ViewerCenter.selected = tab.uid
    // Bumping rev makes the content redraw even when the tab chosen is already the selected one.
    ViewerCenter.rev++
    showLeft.value = false
}

/** Đóng một tab; tab của máy trong một cuộc chat thì báo máy đã đóng. */
internal fun fileViewerScreenCloseTab(
    haptic: HapticFeedback, convKey: String, mockMode: Boolean, ctx: Context,
    session: AGSSession, target: ConvTarget, tab: ViewItem,
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // The tab is closed locally first. The server report that follows does not delay the UI.
    ViewerCenter.close(tab)
    val path = (tab.origin as? ViewOrigin.Remote)?.path
    // The close is reported only for a remote tab in a real conversation outside mock mode.
    if (!mockMode && convKey.isNotEmpty() && path != null) UIQueueSync.reportClose(ctx, session, target, convKey, path)
}

/** Bỏ chip của tab: đóng tab, bỏ khỏi lịch sử đang hiện; hết tab thì đóng màn xem. */
internal fun dropChip(
    haptic: HapticFeedback, ctx: Context, convKey: String, recent: MutableState<List<UIQueueItem>>,
    onClose: () -> Unit, userClosed: MutableState<Boolean>, tab: ViewItem,
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    ViewerCenter.close(tab)
    // History rows whose path equals the tab's remote path are removed. For a tab that is not
    // remote, the comparison is against null.
    recent.value = recent.value.filter { it.path != (tab.origin as? ViewOrigin.Remote)?.path }
    // Dropping the last tab closes the whole viewer as a user close.
    if (ViewerCenter.tabs.isEmpty()) userDismiss(convKey, onClose, userClosed)
}

/** Mở một mục lịch sử: máy chép lại tệp ([UIQueueSync.open]) rồi mở thành tab. */
internal fun fileViewerScreenOpenHistory(
    conv: Int?, scope: CoroutineScope, mockMode: Boolean, opening: MutableState<Long>,
    openError: MutableState<String?>, target: ConvTarget, ctx: Context, session: AGSSession,
    showLeft: MutableState<Boolean>, item: UIQueueItem,
) {
    // In mock mode or without a conversation, nothing is marked as opening and nothing is fetched.
    if (mockMode || conv == null) return
    opening.value = item.id
    // The previous error is cleared before the new attempt.
    openError.value = null
    scope.launch {
        try {
            // The download runs on the IO dispatcher, and the task is invoked with that coroutine
            // scope as its argument.
            val v = withContext(Dispatchers.IO) { OpenQueueItemTask(item, target, ctx, session, conv)(this) }
            // The result is opened and the panel is closed back on the launching scope.
            ViewerCenter.open(v)
            showLeft.value = false
        } catch (e: UIQueueSync.OpenError) {
            // An entry the server reports as gone is marked in ViewerCenter by path, and its
            // message is shown.
            if (e is UIQueueSync.OpenError.Gone) ViewerCenter.markGone(item.path)
            openError.value = e.message
        } catch (e: Exception) {
            openError.value = "Không mở được tệp: ${e.message}"
        } finally {
            // The grey "opening" mark is cleared on success and on failure alike.
            opening.value = 0L
        }
    }
}

/** Trang lịch sử kế tiếp (từ con trỏ [nextBefore]), nối vào [recent]. */
internal suspend fun fileViewerScreenLoadMore(
    conv: Int?, nextBefore: MutableState<String?>, loadingMore: MutableState<Boolean>, ctx: Context,
    session: AGSSession, recent: MutableState<List<UIQueueItem>>, supportsPaging: MutableState<Boolean>,
    target: ConvTarget, openError: MutableState<String?>,
) {
    // A null cursor means there are no further pages.
    val before = nextBefore.value ?: return
    // The loadingMore flag stops a second call from starting while a page is in flight.
    if (conv == null || loadingMore.value) return
    loadingMore.value = true
    try {
        // Requests up to 20 entries older than the cursor.
        val page = withContext(Dispatchers.IO) { UIQueueClient.load(ctx, session, conv, before, 20) }
        // Entries whose id is already in the list are skipped. For example, if ids 5, 6 and 7
        // arrive and 5 is held, only 6 and 7 are appended.
        recent.value = recent.value + page.items.filter { n -> recent.value.none { it.id == n.id } }
        nextBefore.value = page.nextBeforeId
        supportsPaging.value = page.supportsPaging
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that the effect's cancellation propagates instead of being
        // shown as a load error.
        throw e
    } catch (e: Exception) {
        // On failure the cursor is dropped, so the "more" row disappears and loading is not
        // retried in a loop.
        nextBefore.value = null
        openError.value = "Không tải thêm được lịch sử: ${e.message}"
    } finally {
        loadingMore.value = false
    }
}

/**
 * Puts plain text on the clipboard under the label "AGS".
 */
internal fun copyText(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("AGS", text))
}

/** Chữ thì chép nội dung; tệp thì chép tệp (qua FileProvider). */
private fun copyContent(ctx: Context, item: ViewItem) {
    // Text content wins over a file on disk, and with neither available only a toast is shown.
    val text = item.textNow()
    val file = item.fileOnDisk()
    if (text != null) copyText(ctx, text)
    else if (file != null) {
        // The file goes on the clipboard as a content URI from the app's FileProvider, labelled
        // with the item's name.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", SharedCache.shareable(ctx, file))
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newUri(ctx.contentResolver, item.name, uri))
    } else AppToast.show("Chưa có nội dung để chép")
}

/** Gửi tệp (hoặc nội dung chữ) sang ứng dụng khác. */
private fun shareItem(ctx: Context, item: ViewItem) {
    // Unlike copyContent, sharing prefers the file on disk over the text.
    val file = item.fileOnDisk()
    val send = Intent(Intent.ACTION_SEND)
    if (file != null) {
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", SharedCache.shareable(ctx, file))
        send.setType(ctx.contentResolver.getType(uri) ?: "*/*").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else send.setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.textNow() ?: item.sourcePath)
    // Any failure to start the chooser, for example ActivityNotFoundException, is caught and
    // reported with a toast.
    runCatching { ctx.startActivity(Intent.createChooser(send, item.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { AppToast.show("Không chia sẻ được tệp") }
}
