/*
 * Builds the feedback flow: a bottom sheet where the user picks a report kind, types a note and
 * toggles screenshot attachments; a banner that slides in while BugReport.asking is set; and a
 * history page that lists unsent on-device reports above the server's list. DiagSheet gathers
 * candidate images off the main thread and shrinks each through jpegUnder to at most 900,000
 * bytes. It hands the selected bytes to BugReport.sendInBackground and dismisses without waiting.
 * recentScreenshot supplies the newest gallery screenshot of the last 15 minutes, but only when
 * the image-read permission is granted. The history page reloads from DiagApi.mine on
 * pull-to-refresh and whenever BugReport.history changes size.
 */
package com.selvalio.ags.ui.diag

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.auth.ServerGated
import com.selvalio.ags.ui.personal.PersonalPage
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.ui.theme.LocalKeyboardPx
import com.selvalio.ags.ui.theme.dialogStatusPadding
import com.selvalio.ags.ui.view.NoteDeleteQueue
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared colours for the feedback screens, internal so other files in the module can reuse them;
 * Fill is white at 8% alpha and backs the note box.
 */
internal val Fill = Color.White.copy(0.08f)
internal val Blue = Color(0xFF0A84FF)
internal val Sec = Color(0xFF8E8E93)

/**
 * Sheet Ý kiến kiểu iOS: Huỷ / tiêu đề / Gửi, văn bản gợi ý theo loại, và ảnh chụp màn hình gần đây
 * dạng nút bật/tắt để gửi kèm. Gửi chạy nền và đóng sheet ngay.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagSheet(session: AGSSession, mockMode: Boolean = false, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Starts from BugReport.loaiChon, so the sheet opens on the kind held there; segment taps
    // change only this local state.
    var loai by remember { mutableStateOf(BugReport.loaiChon) }
    var note by remember { mutableStateOf("") }
    // A snapshot list, so shots added by the loader below recompose the attachment row.
    val shots = remember { mutableStateListOf<Shot>() }
    // chờ 250ms cho sheet trượt xong rồi mới focus ô nhập (bật bàn phím); chế độ mock thì bỏ qua.
    val fr = remember { FocusRequester() }
    // Ảnh chụp màn hình gần đây — đọc ở IO, đổ bitmap khi xong; sheet mở ngay, ảnh hiện sau.
    LaunchedEffect(Unit) {
        // In mock mode focus is never requested, so the keyboard stays closed; runCatching keeps a
        // failed focus request from aborting the image loading that follows.
        if (!mockMode) {
            delay(250)
            runCatching { fr.requestFocus() }
        }
        // Reading, compressing and decoding all run on IO. Each source is independent: a failed
        // read, a null from jpegUnder or an undecodable result just drops that tile, so the sheet
        // ends up with zero, one or two shots.
        withContext(Dispatchers.IO) {
            val jpgs = mutableListOf<Pair<String, ByteArray>>()
            // Màn hình chụp lúc lắc máy (BugReport.screen) đứng đầu, chuẩn bị như ảnh gần đây.
            val shaken = BugReport.screen?.let { f -> runCatching { f.readBytes() }.getOrNull() }
            // 900_000 is the byte cap given to jpegUnder; an image still larger at 700px and
            // quality 50 is left out.
            if (shaken != null) jpegUnder(shaken, 900_000)?.let { jpgs += "Ảnh chụp màn" to it }
            // Ảnh chụp màn hình vừa xuất hiện trong thư viện (≤ 15 phút)
            val recent = runCatching { recentScreenshot(ctx) }.getOrNull()
            // Added after the shaken screen, so when both exist the gallery screenshot is the
            // second tile.
            if (recent != null) jpegUnder(recent, 900_000)?.let { jpgs += "Ảnh vừa chụp" to it }
            // Đổ vào sheet: bitmap + bytes, mặc định đều bật.
            val list = jpgs.mapNotNull { (label, bytes) ->
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?.let { Shot(label, bytes, it) }
            }
            // Previews are decoded from the compressed bytes, so each tile shows exactly what
            // would be sent; the state list is only changed on Main.
            withContext(Dispatchers.Main) { shots.addAll(list) }
        }
    }
    // Whatever ReportDisposer() returns acts as the dispose handler, so its cleanup runs when the
    // sheet leaves composition.
    DisposableEffect(Unit) { ReportDisposer() }

    // mở hẳn, bỏ trạng thái nửa chừng
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // send reads note, loai and shots at tap time and calls onDismiss right after scheduling the
    // upload, without waiting for a result.
    val send = {
        if (mockMode) {
            AppToast.show("Mock: đã gửi ý kiến")
        } else {
            // Photos go only with kind "bao_loi" and only for shots whose on flag is set; e.g. two
            // loaded shots with one toggled off send one byte array, while any other kind sends an
            // empty list even when shots exist.
            val photos = if (loai == "bao_loi") shots.filter { it.on }.map { it.bytes } else emptyList()
            BugReport.sendInBackground(ctx, session, note, photos, loai)
        }
        onDismiss()
    }

    // Swiping the sheet away or tapping the scrim calls onDismiss directly, so nothing is sent.
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = state,
        containerColor = Color(0xFF1C1C1E)
    ) {
        // thanh hệ thống tối theo màu nền sheet
        DarkDialogBars(0xFF1C1C1E.toInt())
        // com_dialogTop() chừa chỗ thanh trạng thái; đáy cộng chiều cao bàn phím để ô nhập không bị che.
        val kbDp = with(LocalDensity.current) {
            // LocalKeyboardPx is in pixels; converting it through LocalDensity gives the dp added
            // to the bottom padding.
            LocalKeyboardPx.current.toDp()
        }
        Column(
            Modifier.fillMaxWidth().com_dialogTop().padding(horizontal = 16.dp)
                .padding(bottom = 16.dp + kbDp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // header iOS: Huỷ (trái) · tiêu đề (giữa) · Gửi (phải)
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                // Cancel shares onDismiss with swipe-to-close and never calls send.
                Text(
                    "Huỷ", color = Blue, fontSize = 17.sp,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(horizontal = 4.dp, vertical = 12.dp)
                )
                // cột giữa lấy phần dư: Gửi bị đẩy sát phải, tiêu đề ở giữa cột này
                Text(
                    "Ý kiến", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center, modifier = Modifier.weight(1f)
                )
                // Tapping Send runs send, which both submits and closes the sheet.
                Text(
                    "Gửi", color = Blue, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(onClick = send).padding(horizontal = 4.dp, vertical = 12.dp)
                )
            }

            // segmented chọn loại lỗi
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(Color(0xFF2C2C2E)),
                verticalAlignment = Alignment.Top
            ) {
                // Each LOAI entry is a key/label pair; the key is stored in loai and compared with
                // "bao_loi" elsewhere. Highlighting is by key equality, and weight 1f gives every
                // segment the same width.
                DiagText.LOAI.forEach { (kv, ten) ->
                    Text(
                        ten, color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (loai == kv) Color(0xFF636366) else Color.Transparent)
                            .clickable { loai = kv }.padding(vertical = 8.dp)
                    )
                }
            }

            // ô mô tả — văn bản gợi ý theo loại, cao 96–220dp
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Fill).padding(12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The hint is drawn only while note is empty and follows loai; both children sit
                // at the Box's top-start, so the empty field overlays the hint.
                if (note.isEmpty()) Text(DiagText.hint(loai), color = Sec, fontSize = 16.sp)
                // fr attaches here, so the delayed request in the LaunchedEffect focuses this
                // field; heightIn lets it grow from 96dp and caps it at 220dp.
                BasicTextField(
                    value = note, onValueChange = { note = it },
                    textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                    cursorBrush = SolidColor(Color.White),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp, max = 220.dp)
                        .focusRequester(fr)
                )
            }

            // ghi chú nhỏ màu xám: báo lỗi gửi kèm nhật ký và ảnh đã chọn
            if (loai == "bao_loi") Text(
                "Nhật ký hoạt động của app và ảnh bạn chọn được gửi kèm để đội AGS tìm ra lỗi.",
                color = Sec, fontSize = 12.sp
            )

            // ảnh đính kèm dạng nút bật/tắt, chỉ hiện khi Báo lỗi
            if (loai == "bao_loi" && shots.isNotEmpty()) {
                // Appears only after the loader has added at least one shot, and hides when
                // another kind is chosen; toggles live in shots, so switching back to bao_loi
                // restores them.
                Text("ẢNH ĐÍNH KÈM", color = Sec, fontSize = 13.sp)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // s holds the current shot, so each clickable lambda flips the on flag of its
                    // own tile; send later reads that flag.
                    for (it in shots) {
                        val s = it
                        // ô 96dp + nhãn nhỏ bên dưới
                        Column(
                            Modifier.width(96.dp).clickable { s.on = !s.on },
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // An excluded shot is dimmed to 35% opacity instead of hidden, so it
                            // can be tapped back on.
                            Box(Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)).alpha(if (s.on) 1f else 0.35f)) {
                                Image(
                                    s.bmp.asImageBitmap(), s.label, Modifier.size(96.dp),
                                    contentScale = ContentScale.Crop
                                )
                                // chấm tròn toggle: xanh khi được gửi, trắng rỗng khi bỏ
                                Icon(
                                    if (s.on) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                                    null,
                                    Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp),
                                    tint = if (s.on) Blue else Color.White
                                )
                            }
                            // Labels are cut to one line with an ellipsis to fit the 96dp tile.
                            Text(
                                s.label, color = Sec, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, fontSize = 11.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

// biểu ngữ hỏi gửi ý kiến, hiện khi BugReport.asking

/** Biểu ngữ trượt từ dưới lên khi BugReport đang hỏi người dùng có lỗi cần báo. */
@Composable
fun BugReportAskBanner(modifier: Modifier = Modifier) {
    // Visibility depends only on BugReport.asking; the slide offsets equal the full height (it),
    // so the banner enters and leaves from below its own bounds.
    AnimatedVisibility(
        visible = BugReport.asking, modifier = modifier,
        enter = slideInVertically { it }, exit = slideOutVertically { it }
    ) {
        // The message and the answer bar share one Column inside the animated region, so they
        // slide together.
        Column {
        Text(
            "Bạn vừa gặp lỗi? Vào Ý kiến để báo cho đội AGS.",
            color = Color.White, fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1C1C1E)).padding(12.dp)
        )
        // thanh trả lời: chọn loại thì mở DiagSheet, ✕ thì đóng
        ComposableSingletonsDiagSheetKt.askBar(this@AnimatedVisibility)
        }
    }
}

/**
 * Trang Ý kiến: cổng máy chủ + các báo lỗi trên máy này chưa gửi được + lịch sử ý kiến đã gửi.
 * Kéo xuống để tải lại.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BugReportHistoryPage(session: AGSSession, mockMode: Boolean = false, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Server history; it is replaced only by a successful load, so an older list survives a failed
    // refresh.
    var items by remember { mutableStateOf<List<DiagApi.Item>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    // User-facing error text, or null after a successful load.
    var error by remember { mutableStateOf<String?>(null) }

    // Sets loading, fetches on IO and clears error only on success. Because Exception is caught
    // and not rethrown, loading is reset on both paths.
    suspend fun load() {
        loading = true
        if (mockMode) {
            // Mock mode returns one fixed item and touches neither the network nor error.
            items = listOf(DiagApi.Item("1", "ABCD-1234", "2026-10-26T08:30:00Z", "Ý kiến mẫu (mock)", "57", 1))
            loading = false
            return
        }
        try {
            items = withContext(Dispatchers.IO) { DiagApi.mine(ctx, session) }
            error = null
        } catch (e: Exception) {
            // The message is passed through NoteDeleteQueue.friendly and prefixed; items keep
            // their previous value.
            error = "Không tải được lịch sử: " + NoteDeleteQueue.friendly(e.message)
        }
        loading = false
    }

    // Reads on-device history once on entry. The effect below is keyed on history size, so it runs
    // load on first composition and again each time BugReport.load or a later send changes the
    // size.
    LaunchedEffect(Unit) { BugReport.load(ctx) }
    // tải lại danh sách mỗi khi lịch sử trên máy đổi
    LaunchedEffect(BugReport.history.size) { load() }

    PersonalPage("Ý kiến", onBack, false) {
        // The refresh indicator shows only while reloading an existing list; a first load with no
        // items shows the loading row instead. heightIn bounds the list between 300 and 2000 dp.
        PullToRefreshBox(
            isRefreshing = loading && items.isNotEmpty(),
            onRefresh = { scope.launch { load() } },
            modifier = Modifier.fillMaxWidth().heightIn(min = 300.dp, max = 2000.dp)
        ) {
            LazyColumn(Modifier.fillMaxWidth()) {
                item {
                    ServerGated(session, Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text("Lịch sử ý kiến gửi từ máy này.", color = Sec, fontSize = 13.sp)
                    }
                }
                // báo lỗi chưa có mã = chưa gửi được lên máy chủ
                val failed = BugReport.history.filter { it.code.isEmpty() }
                // Recomputed on every composition from BugReport.history; an entry counts as
                // unsent solely because its code is empty.
                if (failed.isNotEmpty()) {
                    item {
                        Text(
                            "CHƯA GỬI ĐƯỢC", color = Sec, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                    // Indexed rows without keys, so failed entries are identified by position.
                    items(failed.size) { i ->
                        val e = failed[i]
                        Column(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            // A formatter is built per row with the Vietnamese locale and a
                            // literal "thg"; Date(e.atMs) treats atMs as epoch milliseconds.
                            Text(
                                SimpleDateFormat("dd 'thg' M, yyyy HH:mm", Locale("vi", "VN")).format(Date(e.atMs)),
                                color = Sec, fontSize = 12.sp
                            )
                            if (e.note.isNotEmpty()) Text(
                                e.note, color = Color.White, fontSize = 14.sp,
                                maxLines = 3, overflow = TextOverflow.Ellipsis
                            )
                            // The stored error shows in orange only when it is non-null.
                            e.error?.let { Text(it, color = AgsColors.orange, fontSize = 11.sp) }
                        }
                    }
                }
                item {
                    Text(
                        "ĐÃ GỬI", color = Sec, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
                // The three status rows are chosen case by case: loading with no items shows the
                // loading text; a non-null error always shows, even above old items; the empty
                // message needs no loading, no items and no error. So a failed first fetch shows
                // the error but not the empty message.
                if (loading && items.isEmpty()) {
                    item {
                        Text(
                            "Đang tải…", color = Sec, fontSize = 13.sp,
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                }
                // Copied into a local val so the smart cast to non-null holds inside the item
                // lambda; a delegated var cannot be smart-cast.
                val s = error
                if (s != null) {
                    item {
                        Text(
                            s, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            color = AgsColors.orange, fontSize = 12.sp
                        )
                    }
                }
                if (!loading && items.isEmpty() && error == null) {
                    item {
                        Text(
                            "Chưa có ý kiến nào.", color = Sec, fontSize = 13.sp,
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                }
                // The key falls back to code when id is empty, and LazyColumn rejects duplicate
                // keys, so every id-or-code must be unique; each row shows only code.
                items(items, key = { it.id.ifEmpty { it.code } }) { row ->
                    Text(
                        row.code, Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        color = Color.White, fontSize = 14.sp
                    )
                }
            }
        }
    }
}

/**
 * Delegates to dialogStatusPadding to reserve room at the sheet's top.
 */
@Composable
private fun Modifier.com_dialogTop(): Modifier = dialogStatusPadding()

/** Ảnh chụp màn hình mới nhất trong 15 phút qua (cần quyền đọc ảnh); lỗi hoặc không có thì null. */
private fun recentScreenshot(ctx: Context): ByteArray? {
    // Any exception in the block, including a failed query or stream read, turns into null through
    // getOrNull.
    return runCatching {
        // API 33 and later use READ_MEDIA_IMAGES; older versions check READ_EXTERNAL_STORAGE.
        val perm = if (Build.VERSION.SDK_INT >= 33) {
            android.Manifest.permission.READ_MEDIA_IMAGES
        } else {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        }
        // Without the permission, return null exits recentScreenshot itself, since runCatching is
        // inline.
        if (ContextCompat.checkSelfPermission(ctx, perm) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) return null
        // DATE_ADDED is in seconds, so milliseconds are divided by 1000 before subtracting 900 s;
        // e.g. now = 10,000,000 ms gives since = 10,000 − 900 = 9,100.
        val since = System.currentTimeMillis() / 1000 - 15 * 60
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Matches rows added after since whose name starts with "Screenshot", newest first, so
        // only the first row is read; a null cursor makes the result null.
        ctx.contentResolver.query(
            uri, arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DATE_ADDED} > ? AND " +
                "${MediaStore.Images.Media.DISPLAY_NAME} LIKE ?",
            arrayOf(since.toString(), "Screenshot%"),
            "${MediaStore.Images.Media.DATE_ADDED} DESC"
        )?.use { c ->
            if (c.moveToFirst()) {
                // Column 0 is _ID, the only column in the projection.
                val id = c.getLong(0)
                val item = ContentUris.withAppendedId(uri, id)
                // Reads the whole image into memory; if the stream cannot be opened the result is
                // null.
                ctx.contentResolver.openInputStream(item)?.use { it.readBytes() }
            } else null
        }
    }.getOrNull()
}

/** Nén JPEG, giảm dần cạnh dài (2000→700) và chất lượng (70, 50) tới khi vừa maxBytes; không được thì null. */
fun jpegUnder(bytes: ByteArray, maxBytes: Int): ByteArray? {
    // Bytes that BitmapFactory cannot decode return null at once.
    val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    // Long-edge targets are tried largest first, with qualities 70 then 50, for at most eight
    // encodes; the first result within maxBytes wins. E.g. a 3000x1500 source at target 2000 gets
    // scale 0.667 and becomes 2000x1000.
    for (target in intArrayOf(2000, 1400, 1000, 700)) {
        // minOf(1f, …) never upscales: an 800x600 source is encoded at full size for 2000, 1400
        // and 1000, and at 700 becomes 700x525.
        val scale = minOf(1f, target.toFloat() / maxOf(src.width, src.height))
        val one = if (scale < 1f) Bitmap.createScaledBitmap(
            src, (src.width * scale).toInt(), (src.height * scale).toInt(), true
        ) else src
        for (q in intArrayOf(70, 50)) {
            val out = ByteArrayOutputStream()
            one.compress(Bitmap.CompressFormat.JPEG, q, out)
            // size() is checked before the buffer is copied out, so only a fitting result is
            // copied.
            if (out.size() <= maxBytes) return out.toByteArray()
        }
    }
    // Reached when even 700px at quality 50 exceeds maxBytes; DiagSheet then drops that image.
    return null
}
