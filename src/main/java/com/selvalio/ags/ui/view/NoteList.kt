/*
 * Renders a scrolling Compose list of notes in which each row can be swiped left to reveal action
 * buttons, tapped to expand, or long-pressed to open a dropdown menu. NoteList owns the shared row
 * state: the set of expanded ids and a single open-row id that it passes to every SwipeRevealRow,
 * so opening one row closes the others. It also reads the pending-delete map from NoteDeleteQueue.
 * A pending row is drawn through NoteRowItem and cannot be swiped. NoteRowContent draws the title,
 * the body or extraction log lines, and a horizontal strip of attachments. NoteAttachment loads
 * image thumbnails as soon as it is composed, but fetches audio and video only on tap, and shows
 * full-screen content through NoteMediaDialog.
 */
package com.selvalio.ags.ui.view

import android.app.Activity
import android.graphics.Bitmap
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QNBlock
import com.selvalio.ags.net.QNEdit
import com.selvalio.ags.net.QNExtractLog
import com.selvalio.ags.net.QNPlayer
import com.selvalio.ags.net.QNoteFull
import com.selvalio.ags.ui.theme.AgsColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/** Số giây cho phép hoàn tác khi xoá. */
const val UNDO_SECONDS = 10

/**
 * Shared by the Chip border, icon and label, and by log lines whose tone is 1.
 */
private val LightGreen = Color(0xFF8CF28F)

// Hàng vuốt sang trái để lộ các nút hành động.
@Composable
fun SwipeRevealRow(
    id: Long,
    openId: Long?,
    onOpen: (Long?) -> Unit,
    enabled: Boolean,
    actions: List<NoteAction>,
    onFullSwipe: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Offsets and button widths are kept in pixels, so density converts the 60dp button size and
    // converts the revealed width back to dp.
    val density = LocalContext.current.resources.displayMetrics.density
    val haptic = LocalHapticFeedback.current
    // At density 3 with one action, btn and total are both 180px and full is 396px; full and total
    // are passed to swipeRevealGesture together with onFullSwipe.
    val btn = 60f * density // px moi nut
    val total = btn * actions.size
    val full = total * 2.2f
    // The horizontal offset in pixels: 0 means closed and negative values shift the content left.
    // Items are keyed by note id, so this value stays with its note.
    val off = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Hàng này được chọn → mở tới -total; ngược lại đóng về 0.
    LaunchedEffect(openId, enabled, total) {
        // Reruns whenever the open id, enabled or total changes. It only animates open if the row
        // is more than 1px short of -total, which avoids restarting an animation that has already
        // arrived. A row that becomes disabled, for example because its delete is pending, is
        // closed.
        if (enabled && openId == id) {
            if (off.value > -total + 1f) off.animateTo(-total)
        } else if (off.value != 0f) {
            off.animateTo(0f)
        }
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        // The buttons are composed only once the content has moved more than 1px. Each button gets
        // an equal share of the revealed width, so the buttons grow with the drag: off=-90 with
        // one action gives 90px, which is 30dp at density 3.
        if (off.value < -1f) {
            val w = -off.value / actions.size
            Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                actions.forEach { a ->
                    Box(
                        Modifier.width((w / density).coerceAtLeast(0f).dp).fillMaxHeight().background(a.color).clickable {
                            // The order here is haptic feedback, then animating the row closed,
                            // then clearing the open id so that no row is marked open, and only
                            // then running the action.
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            scope.launch { off.animateTo(0f) }
                            onOpen(null)
                            a.run()
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(a.icon, a.label, Modifier.size(20.dp), tint = Color.White)
                    }
                }
            }
        }
        // Lớp nội dung dịch theo off; nền đục che các nút phía sau.
        Box(
            Modifier
                .offset { IntOffset(off.value.roundToInt(), 0) }
                .fillMaxWidth()
                .background(Color(0xFF171A21))
                .pointerInput(enabled, actions.size) {
                    // Keyed on enabled and actions.size, so the gesture handler restarts when
                    // either one changes. A disabled row returns at once and consumes no drags.
                    if (!enabled) return@pointerInput
                    // awaitEachGesture runs the swipe handler once for each pointer gesture, from
                    // the first touch down until all pointers are up.
                    awaitEachGesture { swipeRevealGesture(off, scope, full, total, density, onOpen, onFullSwipe, id) }
                },
        ) { content() }
    }
}

/**
 * The callbacks are hoisted to the caller. When working is non-null it is shown as a status line
 * above the notes, and hasMore adds a footer that triggers onMore.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NoteList(
    notes: List<QNoteFull>, session: AGSSession, canSend: Boolean,
    working: String?, hasMore: Boolean, loadingMore: Boolean, mock: Boolean,
    onSend: (String) -> Unit, onCopy: (String) -> Unit, onPin: (QNoteFull) -> Unit,
    onEdit: (QNoteFull) -> Unit, onDelete: (QNoteFull) -> Unit,
    onReExtract: (QNoteFull) -> Unit, onSummary: (QNoteFull) -> Unit,
    onTags: (QNoteFull) -> Unit, onMore: () -> Unit, onToast: (String) -> Unit,
) {
    rememberCoroutineScope()
    val ctx = LocalContext.current
    // Thu gọn mặc định, bấm để mở rộng.
    val expanded = remember { mutableStateListOf<Long>() }
    // Hàng đang chờ xoá (còn hoàn tác được); hàng đợi giữ bộ đếm.
    val pending = NoteDeleteQueue.pending
    // Hàng đang vuốt mở; mở hàng khác thì hàng cũ tự đóng.
    val openRowState = remember { mutableStateOf<Long?>(null) }
    // Chỉ bản debug: intent extra dựng sẵn trạng thái vuốt/menu/xoá cho hàng đầu.
    val activity = ctx as? Activity
    // BuildConfig.DEBUG short-circuits, so release builds never read the intent. Each flag is
    // false when the context is not an Activity or the extra is absent.
    val seedSwipe = BuildConfig.DEBUG && activity?.intent?.getBooleanExtra("ags.debug.seedNoteSwipe", false) == true
    val seedMenu = BuildConfig.DEBUG && activity?.intent?.getBooleanExtra("ags.debug.seedNoteMenu", false) == true
    val seedDelete = BuildConfig.DEBUG && activity?.intent?.getBooleanExtra("ags.debug.seedNoteDelete", false) == true
    // Applies the debug seeds to the first note whenever the list or the flags change. The seeded
    // menu is set instead through the initial menu state of each row.
    LaunchedEffect(notes, seedSwipe, seedDelete) {
        notes.firstOrNull()?.let { first ->
            if (seedDelete) NoteDeleteQueue.debugHold(first.id)
            if (seedSwipe) { openRowState.value = first.id }
        }
    }
    // Every delete entry point in this list (the swipe button, the full swipe and the menu item)
    // goes through here to onDelete.
    fun startDelete(n: QNoteFull) = onDelete(n)
    LazyColumn(Modifier.fillMaxSize()) {
        // The working line takes the fixed key "working", so it keeps a stable identity as notes
        // arrive.
        working?.let {
            item(key = "working") {
                Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = AgsColors.secondaryLabel, fontSize = 12.sp)
            }
        }
        // The empty state appears only when there are no notes and no status line, so a load in
        // progress never flashes the empty text.
        if (notes.isEmpty() && working == null) item(key = "empty") { NoteListEmptyState() }
        // Keying by note id keeps each row's remembered menu flag and swipe offset attached to its
        // note across inserts and removals.
        items(items = notes, key = { it.id }) { n ->
            var menu by remember { mutableStateOf(seedMenu && n.id == notes.firstOrNull()?.id) }
            // All rows share openRowState, so setting a new open id makes the previously open
            // row's effect animate it back to 0.
            SwipeRevealRow(
                id = n.id, openId = openRowState.value, onOpen = { openRowState.value = it },
                enabled = n.id !in pending, // đang chờ xoá → tắt vuốt
                actions = listOf(
                    NoteAction(Icons.Outlined.DeleteOutline, AgsColors.red, "Xoá") { startDelete(n) },
                ),
                onFullSwipe = { startDelete(n) },
            ) {
                // A note waiting for deletion shows its countdown and the undo button.
                val left = pending[n.id]
                // A pending row skips the tap and long-press handling and the menu. It passes the
                // remaining value and a fresh false state to NoteRowItem, and the returned value
                // is called at once.
                if (left != null) NoteRowItem(left, n, remember { mutableStateOf(false) }, expanded, session, mock, onToast,
                    onPin, onEdit, onDelete, onReExtract, onSummary, onTags)()
                else Box(
                    Modifier.combinedClickable(
                        onClick = { if (n.id in expanded) expanded.remove(n.id) else expanded.add(n.id) },
                        onLongClick = { openRowState.value = null; menu = true },
                    ),
                ) {
                    // The row content reads expansion from the shared list, so the body line limit
                    // follows the toggle.
                    NoteRowContent(
                        n, session, expanded = n.id in expanded, mock = mock, onToast = onToast,
                    )
                    // The menu is anchored to this row's Box and driven by the per-row menu flag.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // pick hides the menu before running the action, so the menu is closed
                        // whatever the action then does to the list.
                        fun pick(action: () -> Unit) { menu = false; action() }
                        // "Send" appears only when canSend is true. Both it and "Copy" pass the
                        // text built by QNEdit.bodyText, not the note itself.
                        if (canSend) DropdownMenuItem(text = { Text("Gửi") }, onClick = { pick { onSend(QNEdit.bodyText(n)) } })
                        DropdownMenuItem(text = { Text("Sao chép") }, onClick = { pick { onCopy(QNEdit.bodyText(n)) } })
                        DropdownMenuItem(text = { Text("Ghim") }, onClick = { pick { onPin(n) } })
                        DropdownMenuItem(text = { Text("Sửa") }, onClick = { pick { onEdit(n) } })
                        DropdownMenuItem(text = { Text("Chỉnh sửa AI") }, onClick = { pick { onReExtract(n) } })
                        DropdownMenuItem(text = { Text("Tóm tắt AI") }, onClick = { pick { onSummary(n) } })
                        DropdownMenuItem(text = { Text("Gắn thẻ nội dung") }, onClick = { pick { onTags(n) } })
                        // Deleting from the menu uses the same path as the swipe actions.
                        DropdownMenuItem(text = { Text("Xoá") }, onClick = { pick { startDelete(n) } })
                    }
                }
            }
        }
        // The footer's click is disabled while loadingMore is true, which stops repeated onMore
        // calls during a load; only its label changes.
        if (hasMore) item(key = "more") {
            Text(
                if (loadingMore) "Đang tải…" else "Xem thêm",
                modifier = Modifier.fillMaxWidth().clickable(enabled = !loadingMore, onClick = onMore).padding(vertical = 10.dp),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
        }
    }
}

/** Lối vào chung của mọi lệnh xoá (nút vuốt, vuốt hết, mục menu). */
internal fun startDelete(onDelete: (QNoteFull) -> Unit, n: QNoteFull) = onDelete(n)

/** Danh sách trống. */
@Composable
internal fun NoteListEmptyState() {
    // Shown only by NoteList, when there are no notes and no working message.
    Text("Chưa có ghi chú nào", Modifier.fillMaxWidth().padding(24.dp), color = AgsColors.secondaryLabel,
        fontSize = 13.sp, textAlign = TextAlign.Center)
}

/* ── NoteRowContent: tiêu đề, nội dung và tệp đính kèm ─ */
@Composable
internal fun NoteRowContent(
    n: QNoteFull, session: AGSSession, expanded: Boolean, mock: Boolean,
    onToast: (String) -> Unit,
) {
    // The body text comes from QNEdit.bodyText. Only blocks marked isMedia become attachments;
    // text blocks are left to the body.
    val body = QNEdit.bodyText(n)
    val media = n.blocks.filter { it.isMedia }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
    ) {
        // An empty title takes no space, and a long title is cut to two lines with an ellipsis.
        if (n.title.isNotEmpty()) {
            Text(
                n.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
        }
        // A collapsed body is limited to 3 lines; Int.MAX_VALUE removes the limit once the row is
        // expanded.
        if (body.isNotEmpty()) {
            Text(
                body, color = AgsColors.secondaryLabel, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = if (expanded) Int.MAX_VALUE else 3,
            )
        } else {
            // With no body, the extraction log lines of each media block are shown instead,
            // concatenated in block order. A fileId with no entry adds nothing.
            val lines = media.flatMap { QNExtractLog.lines[it.fileId] ?: emptyList() }
            lines.forEach { line ->
                val tint = when (QNExtractLog.tone(line)) { 1 -> LightGreen; 2 -> Color(0xFFFF9F0A); else -> AgsColors.secondaryLabel }
                Text(line, color = tint, fontSize = 11.sp)
            }
        }
        // The attachments scroll sideways in a single row rather than wrapping.
        if (media.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
            ) { media.forEach { NoteAttachment(it, session, mock, onToast) } }
        }
    }
}

/* ── NoteAttachment ─ ảnh tự tải thumbnail; audio/video chỉ tải khi bấm. */
@Composable
private fun NoteAttachment(
    b: QNBlock, session: AGSSession, mock: Boolean,
    onToast: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared by the image and video branches to open the full-screen dialog.
    var viewer by remember { mutableStateOf(false) }
    when (b.kind) {
        QNBlock.Kind.IMAGE -> {
            // Keyed on fileId, so a different block starts over in the not-loaded state.
            var loaded by remember(b.fileId) { mutableStateOf(false) }
            val bm by produceState<Bitmap?>(null, b.fileId) {
                // In mock mode nothing is fetched. Otherwise the thumbnail is built off the main
                // thread, and runCatching turns any failure into null, which leaves only the
                // tinted background. loaded becomes true in both cases, which hides the spinner.
                value = if (mock) null else withContext(Dispatchers.IO) { runCatching { NoteAttachmentThumbBitmap(ctx, session, b)() }.getOrNull() }
                loaded = true
            }
            Box(
                Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
                    .background(Color.White.copy(alpha = 0.06f))
                    .clickable { viewer = true },
                contentAlignment = Alignment.Center,
            ) {
                bm?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                // The spinner shows only while a real fetch is still running.
                if (!loaded && !mock) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White.copy(alpha = 0.55f), strokeWidth = 2.dp)
            }
            // Xem ảnh toàn màn hình; chạm để đóng.
            if (viewer) NoteMediaDialog(onClose = { viewer = false }) {
                // The full-size bitmap is requested only while the dialog is composed, so closing
                // and reopening the dialog starts a new load. This load does not check mock.
                val full by produceState<Bitmap?>(null, b.fileId) {
                    value = withContext(Dispatchers.IO) { runCatching { NoteAttachmentFullBitmap(ctx, session, b)() }.getOrNull() }
                }
                full?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                    ?: CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
            }
        }
        // Chip ghi âm: bấm để phát hoặc dừng.
        QNBlock.Kind.AUDIO -> {
            // Read during composition, so the icon switches between pause and play when
            // QNPlayer.playingId changes and this chip recomposes.
            val playing = QNPlayer.playingId == b.fileId
            // A tap stops playback if this chip's file is playing. Otherwise it launches playback
            // in this composable's scope, which is cancelled when the attachment leaves
            // composition. In mock mode nothing is launched.
            Chip(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, "Ghi âm", onClick = {
                if (playing) QNPlayer.stop()
                else if (!mock) scope.launch { NoteAttachmentPlayBlock(b, ctx, session, onToast)() }
            })
        }
        // Chip video: mở trình phát toàn màn hình.
        QNBlock.Kind.VIDEO -> {
            Chip(Icons.Filled.PlayArrow, "Video", onClick = { viewer = true })
            if (viewer) NoteMediaDialog(onClose = { viewer = false }) {
                // The producer is given the ProduceStateScope, so it sets file itself. Until it
                // does, the loading text is shown.
                val file by produceState<File?>(null, b.fileId) { NoteAttachmentFileProducer(ctx, session, b)(this) }
                file?.let { f ->
                    AndroidView(
                        factory = { c -> VideoView(c).apply {
                            setVideoPath(f.path)
                            val mc = MediaController(c)
                            mc.setAnchorView(this)
                            setMediaController(mc)
                            setOnPreparedListener { start() }
                        } },
                        modifier = Modifier.fillMaxSize(),
                    )
                } ?: Text("Đang tải…", color = Color.White)
            }
        }
        // Text blocks draw nothing here; the body text already covers them.
        QNBlock.Kind.TEXT -> {}
    }
}

/** Hộp thoại xem media toàn màn hình. */
@Composable
private fun NoteMediaDialog(onClose: () -> Unit, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen instead of the
    // platform's default width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The clickable black backdrop covers the whole dialog, so a tap anywhere, including on
        // the media itself, closes it.
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onClose), contentAlignment = Alignment.Center) { content() }
    }
}

/** Chip viền xanh cho audio/video. */
@Composable
private fun Chip(icon: ImageVector, label: String, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a 50% corner, which gives fully rounded ends. Clipping before
    // clickable keeps the ripple inside the pill.
    Row(
        modifier = Modifier.height(30.dp).clip(RoundedCornerShape(50))
            .border(1.dp, LightGreen.copy(alpha = 0.6f), RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(12.dp), tint = LightGreen)
        Text(label, color = LightGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
