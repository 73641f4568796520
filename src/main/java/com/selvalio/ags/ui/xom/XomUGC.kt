/*
 * Provides the moderation pieces around user posts in Xóm: a per-user terms-agreement flag, a
 * terms bottom sheet, a ⋯ menu with report and block dialogs, a contact line, and the
 * blocked-users screen. The ⋯ menu only passes its item out through callbacks; the caller then
 * sets the nullable `baoCao` or `chan` argument of `XomBaoCaoChanDialogs`, and that argument's
 * being non-null is what shows each dialog. The terms sheet only signals agreement through
 * `onDongY`, while `XomUGC.setDongY` writes the flag that `daDongY` later reads. The blocked-users
 * screen keeps its list, error and loading flags in `MutableState` holders that it hands to
 * `taiNguoiChan` and `refreshNguoiDaChan`, so those functions update the screen directly.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.outlined.Support
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.personal.secondary
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.launch

/**
 * Cổng điều khoản (EULA) cho nội dung người dùng, kèm lý do báo cáo bài.
 *
 * “Đồng ý một lần” lưu theo id người dùng trong SharedPreferences.
 */
object XomUGC {
    /** Lý do báo cáo bài. */
    val lyDo = listOf("Spam / quảng cáo", "Nội dung phản cảm", "Quấy rối / xúc phạm", "Thông tin sai lệch", "Khác")

    /** Link pháp lý. */
    const val EULA_URL = "https://www.apple.com/legal/internet-services/itunes/dev/stdeula/"
    const val SUPPORT_URL = "https://support.example/support/"

    /**
     * Both `daDongY` and `setDongY` open this same private preferences file, so a flag written by
     * one is the flag read by the other.
     */
    private const val PREFS = "ags.xom"
    /**
     * The key joins a fixed prefix with the signed-in user's id, so each user id gets its own
     * agreement flag. A null user gives an empty suffix, so every session without a user shares
     * one flag.
     */
    fun eulaKey(session: AGSSession) = "xom.eula.v1.${session.user.value?.id ?: ""}"

    /**
     * Reads the agreement flag for the current user's key and falls back to false when it was
     * never written. That makes "not agreed" the answer for every new user.
     */
    fun daDongY(ctx: Context, session: AGSSession): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(eulaKey(session), false)

    /**
     * Uses `apply()`, which updates the in-memory preferences at once and writes to disk in the
     * background. A `daDongY` call made right after this therefore already returns true.
     */
    fun setDongY(ctx: Context, session: AGSSession) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(eulaKey(session), true).apply()
}

/**
 * Shared by the contact line and the terms sheet to open a link in whatever app handles
 * `ACTION_VIEW`.
 */
private fun openExternalUrl(ctx: Context, url: String) {
    // `runCatching` swallows every failure, such as having no app that can handle the link, so the
    // tap then does nothing and shows no message.
    runCatching {
        // `FLAG_ACTIVITY_NEW_TASK` lets the view intent start even when the given context is not
        // an Activity.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Dialog Báo cáo / Chặn. */
@Composable
fun XomBaoCaoChanDialogs(
    session: AGSSession,
    baoCao: XomMuc?,
    chan: XomMuc?,
    onDismissBaoCao: () -> Unit,
    onDismissChan: () -> Unit,
    onError: (String) -> Unit,
    onDone: (XomMuc, ragChan: Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    val view = LocalView.current
    // The scope is remembered at the function level and not inside a dialog. Work launched from a
    // dialog therefore keeps running after that dialog closes, as long as this composable stays in
    // composition.
    val scope = rememberCoroutineScope()

    // The report dialog shows whenever `baoCao` is non-null. The block dialog depends only on
    // `chan`, so both dialogs can appear at the same time if the caller sets both.
    baoCao?.let { muc ->
        AlertDialog(
            onDismissRequest = onDismissBaoCao,
            modifier = Modifier.testTag("hộp chọn lý do báo cáo ở xóm"),
            title = { Text("Báo cáo bài viết") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "Ban quản trị xem và xử lý mọi báo cáo trong vòng 24 giờ.",
                        color = secondary,
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Each reason becomes its own tappable row in list order, so tapping a row
                    // picks that reason and confirms it in one step. That is why `confirmButton`
                    // is empty.
                    XomUGC.lyDo.forEach { ly ->
                        Text(
                            ly,
                            color = Color.White,
                            fontSize = 15.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(alpha = 0.08f))
                                .clickable {
                                    // The dialog is dismissed before the work is launched, so it
                                    // closes at once and does not wait for the result of
                                    // `reportChan`.
                                    onDismissBaoCao()
                                    // `reportChan` receives the reason label exactly as it is
                                    // shown, for example "Spam / quảng cáo", along with the post
                                    // and both result callbacks.
                                    scope.launch { reportChan(ctx, session, muc, ly, onDone, onError) }
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = onDismissBaoCao) { Text("Huỷ") }
            },
            containerColor = Color(0xFF2C2C2E),
        )
    }

    // Blocking needs an explicit tap on the confirm button. Tapping outside the dialog or on "Huỷ"
    // only calls `onDismissChan`.
    chan?.let { muc ->
        AlertDialog(
            onDismissRequest = onDismissChan,
            modifier = Modifier.testTag("hộp xác nhận chặn người ở xóm"),
            title = { Text("Chặn người này?") },
            text = {
                Text(
                    "Bạn sẽ không thấy bài và bình luận của ${muc.author} trong Xóm nữa. Bỏ chặn ở Cá nhân › Người đã chặn.",
                    color = secondary,
                    fontSize = 14.sp,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDismissChan()
                        scope.launch { blockChan(ctx, session, muc, view, onDone, onError) }
                    },
                ) {
                    Text("Chặn ${muc.author}", color = XomColors.red, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissChan) { Text("Huỷ") }
            },
            containerColor = Color(0xFF2C2C2E),
        )
    }
}

/** Nút ⋯ mở menu Báo cáo / Chặn. */
@Composable
fun XomNutBaCham(muc: XomMuc, onBaoCao: (XomMuc) -> Unit, onChan: (XomMuc) -> Unit) {
    // Whether the menu is open is local to each button, so opening one row's menu has no effect on
    // any other row.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The 32×28 dp box, not the 18 dp icon inside it, is the touch target, and it carries the
        // spoken description. The test tag includes `muc.key`, which gives each row's button its
        // own tag.
        Box(
            modifier = Modifier
                .size(width = 32.dp, height = 28.dp)
                .clip(RoundedCornerShape(6.dp))
                .clickable { expanded = true }
                .semantics { contentDescription = "Thêm: báo cáo hoặc chặn" }
                .testTag("nút ba chấm báo cáo chặn ở xóm / ${muc.key}"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon's description is null because the surrounding box already provides one, so
            // a screen reader does not announce the button twice.
            Icon(
                Icons.Default.MoreHoriz,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = secondary,
            )
        }
        // Placing the menu in the same outer `Box` as the button anchors the dropdown to the
        // button.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Both items close the menu before they call their callback, so the menu is already
            // gone when the caller opens the matching dialog.
            DropdownMenuItem(
                text = { Text("Báo cáo") },
                leadingIcon = { Icon(Icons.Default.Report, null) },
                onClick = {
                    expanded = false
                    onBaoCao(muc)
                },
            )
            DropdownMenuItem(
                text = { Text("Chặn") },
                leadingIcon = { Icon(Icons.Default.Block, null) },
                onClick = {
                    expanded = false
                    onChan(muc)
                },
            )
        }
    }
}

/** Dòng liên hệ ở ĐẦU xóm. */
@Composable
fun XomLienHe() {
    val ctx = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("dòng liên hệ đầu xóm"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Support, null, Modifier.size(14.dp), secondary)
        // `weight(1f)` gives this prompt whatever width the icon and the link leave, so only the
        // prompt wraps to two lines or ends with an ellipsis.
        Text(
            "Gặp nội dung xấu? Bấm ⋯ để Báo cáo hoặc Chặn. Liên hệ:",
            color = secondary,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // `softWrap = false` and a single line keep the link text whole. Any lack of room is taken
        // from the prompt before it.
        Text(
            "ho-tro.example/support",
            color = XomColors.accent,
            fontSize = 12.sp,
            textDecoration = TextDecoration.Underline,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.clickable {
                // Opens the support page through `openExternalUrl`, so a failure to open it is
                // silently ignored.
                openExternalUrl(ctx, "https://ho-tro.example/support/")
            },
        )
    }
}

/**
 * Bảng điều khoản (EULA) của Xóm.
 * Đồng ý → gọi onDongY rồi đóng bảng.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XomDieuKhoanSheet(onDongY: () -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // `skipPartiallyExpanded = true` makes the sheet open fully instead of stopping at a
    // half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF1C1C1E),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp)
                .testTag("bảng điều khoản xóm / eula"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Tiêu đề + Thôi / Đồng ý.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // "Thôi" only dismisses the sheet and records nothing, so the agreement flag stays
                // as it was.
                Text(
                    "Thôi",
                    color = XomColors.accent,
                    fontSize = 16.sp,
                    modifier = Modifier.clickable { onDismiss() }.padding(6.dp),
                )
                Spacer(Modifier.weight(1f))
                Text("Điều khoản Xóm", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // `onDongY` runs before `onDismiss`, so the agreement is reported before the sheet
                // starts closing.
                Text(
                    "Đồng ý",
                    color = XomColors.accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable { onDongY(); onDismiss() }
                        .padding(6.dp)
                        .testTag("xom.eula.dong-y"),
                )
            }

            // Only the terms text scrolls. The header row with "Thôi" and "Đồng ý" sits outside
            // this column and stays visible.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Trước khi đăng trong Xóm, bạn đồng ý với điều khoản sau:",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "• AGS không dung thứ nội dung phản cảm, khiêu dâm, bạo lực, thù ghét, quấy rối, lạm dụng hay xúc phạm người khác.",
                    color = Color.White,
                    fontSize = 14.sp,
                )
                Text(
                    "• Nội dung vi phạm sẽ bị gỡ và tài khoản đăng có thể bị khoá. Ban quản trị xử lý mọi báo cáo trong vòng 24 giờ.",
                    color = Color.White,
                    fontSize = 14.sp,
                )
                Text(
                    "• Bạn có thể Báo cáo bất kỳ bài/bình luận nào và Chặn người dùng bằng nút ⋯.",
                    color = Color.White,
                    fontSize = 14.sp,
                )
                Text(
                    "• Bài/bình luận có từ ngữ không phù hợp sẽ bị máy chủ chặn khi gửi.",
                    color = Color.White,
                    fontSize = 14.sp,
                )
                Text(
                    "Điều khoản sử dụng (EULA)",
                    color = XomColors.accent,
                    fontSize = 14.sp,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.clickable {
                        // Opens the full terms page in an external app, and any failure is
                        // swallowed by `openExternalUrl`.
                        openExternalUrl(
                            ctx,
                            "https://www.apple.com/legal/internet-services/itunes/dev/stdeula/",
                        )
                    },
                )
                Text(
                    "Liên hệ hỗ trợ",
                    color = XomColors.accent,
                    fontSize = 14.sp,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier.clickable {
                        openExternalUrl(ctx, "https://ho-tro.example/support/")
                    },
                )
            }
        }
    }
}

// ─── Màn: Cá nhân › Người đã chặn ──

/** Danh sách người đã chặn, kéo để tải lại. Mỗi dòng có Bỏ chặn. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XomNguoiDaChanScreen(
    session: AGSSession,
    mockMode: Boolean = false,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The list, error and loading values are kept as `MutableState` objects and not only as
    // delegates. This lets `taiNguoiChan` and `refreshNguoiDaChan` write them from outside
    // composition and still trigger recomposition.
    val dsState = remember { mutableStateOf(emptyList<XomNguoiChan>()) }
    var ds by dsState
    // Only taiNguoiChan clears loading, and nothing sets it back. So only the first load shows the
    // spinner, and later reloads rely on the pull indicator.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    // This composable never writes `refreshing` itself. It changes only through `refreshingState`,
    // which is passed to `refreshNguoiDaChan`.
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState
    // A null error means there is nothing to report. A non-null error adds a warning row above the
    // list and also keeps the "no one blocked" message from showing.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Tải lần đầu.
    LaunchedEffect(Unit) {
        // The `Unit` key runs this load once each time the screen enters composition, and not on
        // later recompositions.
        taiNguoiChan(mockMode, ctx, session, dsState, errorState, loadingState)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("màn người đã chặn ở cá nhân"),
    ) {
        // Header: nút Quay lại + tiêu đề.
        Box(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 12.dp),
        ) {
            // With a 40 dp circle and padding of 14+8 dp across and 11+11 dp down, the glyph gets
            // an 18×18 dp area that sits slightly right of center.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBackIos,
                contentDescription = "Quay lại",
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF2C2C2E))
                    .clickable(onClick = onBack)
                    .padding(start = 14.dp, end = 8.dp, top = 11.dp, bottom = 11.dp),
            )
            Text(
                "Người đã chặn",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // A 0.5 dp hairline separates the header from the list.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(AgsColors.separator))

        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // taiNguoiChan catches its own exceptions, so refreshing is reset after every
                    // reload that is not cancelled.
                    refreshNguoiDaChan(refreshingState, mockMode, ctx, session, dsState, errorState, loadingState)
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The branches are checked in order. While `loading` is true, the spinner hides both
            // the list and any error, so a first-load failure appears only after the finally block
            // clears `loading`.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = secondary,
                        strokeWidth = 2.dp,
                    )
                }
                // The empty message shows only for an empty list with no error. An empty list with
                // an error falls through to the list branch, which then shows just the warning
                // row.
                ds.isEmpty() && error == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Bạn chưa chặn ai.", color = secondary, fontSize = 16.sp)
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // The error row is keyed by the string "err", while people rows are keyed by
                    // their numeric ids, so the two kinds of key can never collide.
                    error?.let { msg ->
                        item(key = "err") {
                            Row(
                                Modifier.fillMaxWidth().padding(16.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Outlined.Warning,
                                    null,
                                    Modifier.size(16.dp),
                                    XomColors.orange,
                                )
                                Text(msg, color = XomColors.orange, fontSize = 13.sp)
                            }
                        }
                    }
                    // Keying rows by `id` lets Compose keep each row's state when a person is
                    // removed from the middle of the list.
                    items(ds, key = { it.id }) { nc ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(Color.Black)
                                .padding(horizontal = 16.dp, vertical = 14.dp)
                                .testTag("dòng người đã chặn / ${nc.id}"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // For example, the sample entry "Nguyễn Văn Spam" shows the letter "N"
                            // in its circle.
                            Avatar(nc.name, Modifier.size(34.dp))
                            Spacer(Modifier.size(10.dp))
                            Text(
                                nc.name,
                                color = Color.White,
                                fontSize = 15.sp,
                                modifier = Modifier.weight(1f),
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                            )
                            Spacer(Modifier.size(8.dp))
                            TextButton(
                                onClick = {
                                    if (mockMode) {
                                        // In mock mode the row is removed locally without any
                                        // server call. `ds - nc` drops only the first entry equal
                                        // to `nc`.
                                        ds = ds - nc
                                    } else {
                                        // Each unblock runs in its own coroutine, so tapping
                                        // several rows quickly sends several calls at once.
                                        scope.launch {
                                            try {
                                                // The server call takes the entry's id. The row is
                                                // removed only after the call returns. On failure the row stays and the message
                                                // shows in the error row above the list.
                                                XomApi.unblock(ctx, session, nc.id)
                                                ds = ds - nc
                                            } catch (e: Exception) {
                                                // If the exception has no message, the error becomes
                                                // null and no warning row appears, even though the
                                                // row stays in the list.
                                                error = e.message
                                            }
                                        }
                                    }
                                },
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Text(
                                    "Bỏ chặn",
                                    color = XomColors.accent,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                        // The divider starts 60 dp in, which is 16 dp of row padding plus the 34
                        // dp avatar plus the 10 dp spacer, so it lines up under the name.
                        Box(Modifier.padding(start = 60.dp).fillMaxWidth().height(0.5.dp).background(AgsColors.separator))
                    }
                }
            }
        }
    }
}

// Tải danh sách chặn (mockMode dùng dữ liệu mẫu); luôn tắt trạng thái đang tải.
internal suspend fun taiNguoiChan(
    mockMode: Boolean,
    ctx: Context,
    session: AGSSession?,
    ds: MutableState<List<XomNguoiChan>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // `ds` is assigned only when loading succeeds, so a failed reload keeps the list that was
    // already on screen.
    try {
        // Mock mode always loads the same two sample entries, with ids 101 and 102.
        ds.value = if (mockMode) {
            listOf(
                XomNguoiChan(101, "Nguyễn Văn Spam", null),
                XomNguoiChan(102, "Tài khoản quảng cáo", null),
            )
        } else {
            // Outside mock mode a session is required. A null session throws here, and the catch
            // below turns that into the error message.
            XomApi.blocks(ctx, session!!)
        }
        // A successful load clears any error left from an earlier failure, which removes the
        // warning row.
        error.value = null
    } catch (e: Exception) {
        // The exception's message is stored as it is, and it may be null.
        error.value = e.message
    } finally {
        // Because this is in `finally`, it also runs when the coroutine is cancelled, so the
        // spinner never stays up after a load ends.
        loading.value = false
    }
}

/** Vòng tròn chữ cái đầu của tên. */
@Composable
fun Avatar(name: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the size it sets is the size of the circle that is
    // clipped and filled.
    Box(modifier.clip(CircleShape).background(XomColors.gray), contentAlignment = Alignment.Center) {
        // `take(1)` on an empty name gives an empty string, which leaves a blank circle.
        // `uppercase()` turns a first letter such as "đ" into "Đ".
        Text(name.take(1).uppercase(), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
