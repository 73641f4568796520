/*
 * Shows the list of cloud video projects and lets the user open, refresh or create one.
 * AgsvCloudDsView keeps its state in remembered MutableState holders: the rows, the list state
 * trang, the opened row mo, a PhienSua edit session, and flags for the name dialog, creation and
 * refresh. On first composition it loads the list through tai, which builds a request with
 * XvidCloud.req, sends it with XvidCloud.send, maps the status code to an XvidDsTrang and parses
 * the body only on 200. Opening a row goes through PhienSua.mo and closing calls PhienSua.dong
 * before clearing mo, so the session and the dialog stay in step. In debug builds, intent extras
 * can set test credentials or replace the whole screen with an editor or viewer.
 */
package com.selvalio.ags.ui.xvid

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Theaters
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.theme.AgsColors
import kotlin.collections.emptyList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Secondary text colour, internal so other screens in this package can reuse it for muted labels
 * and the error text.
 */
internal val Sec = Color(0x99EBEBF5)
private val Purple = Color(0xFFBF5AF2)

/**
 * Root screen. State lives in remembered holders that are passed by reference to helper functions,
 * so a helper that writes .value recomposes this composable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgsvCloudDsView(session: AGSSession) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty, so the first frame shows the empty-list placeholder until tai replaces it.
    val ds = remember { mutableStateOf<List<AgsvCloudDs.Hang>>(emptyList()) }
    // Starts as Dang, so the list branch renders at once rather than an error or the ChuaMo row.
    val trang = remember { mutableStateOf<XvidDsTrang>(XvidDsTrang.Dang) }
    // Non-null means a row is open and its dialog is shown. Setting it back to null removes the
    // dialog on the next recomposition.
    val mo = remember { mutableStateOf<AgsvCloudDs.Hang?>(null) }
    // Remembered without a key, so one PhienSua lives as long as this screen. The same instance
    // must reach both the open path and the close path so they track the same pids.
    val phien = remember { AgsvCloudDs.PhienSua() }
    val hoiTen = remember { mutableStateOf(false) }
    val tenMoi = remember { mutableStateOf("") }
    // True while a create request is running. It disables the + icon so a second tap cannot start
    // another create.
    val dangTao = remember { mutableStateOf(false) }
    // Drives the PullToRefreshBox spinner. It is set only by the refresh path, not by the initial
    // load.
    val refreshing = remember { mutableStateOf(false) }

    // Debug: nạp thông tin thử Xvid từ intent khi chưa có.
    if (BuildConfig.DEBUG && XvidCloud.thu == null) {
        ((ctx as? Activity)?.intent)?.let { intent ->
            val debugXvid = intent.getStringExtra("ags.debug.agsvCloud")
            // Both extras must be non-empty to be used. Null or "" in either leaves XvidCloud.thu
            // unset.
            val debugXvidTok = intent.getStringExtra("ags.debug.agsvCloudTok")
            if (!debugXvid.isNullOrEmpty() && !debugXvidTok.isNullOrEmpty()) {
                // Written during composition. The thu == null check above stops later
                // recompositions from rebuilding it, and once set it also makes coTheTao true.
                XvidCloud.thu = XvidCloud.Thu(debugXvid, debugXvidTok)
            }
        }
    }

    // Every branch in this debug block that returns skips the initial load effect and the normal
    // list entirely.
    if (BuildConfig.DEBUG) {
        // Debug: xử lý lưới chữ từ intent trên luồng IO.
        val cells = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.agsvTextGrid")
        if (cells != null) {
            // Keyed on the extra's string, so the work runs once per distinct value rather than on
            // each recomposition, and withContext keeps it off the main thread.
            LaunchedEffect(cells) { withContext(Dispatchers.IO) { debugTextGrid(ctx, cells) } }
        }
        // ifEmpty { null } turns an empty pid extra into null, so "" does not open the editor.
        val debugLabPid = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.agsvCloudPid")?.ifEmpty { null }
        val debugLabP = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.agsvLabP")
        val debugSimHost = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.simHost")
        // Debug: mở thẳng màn sửa lab theo pid.
        if (debugLabPid != null) {
            if (!debugSimHost.isNullOrEmpty()) {
                // The host override is stored as a pair of a Token and a label, and is set only
                // when a sim host was passed.
                AgsvSuaLab.hostThu = ConvTarget.Token(debugSimHost, "lab", "lab") to "lab-host-thu"
            }
            // Defaults to "" when the extra is absent, so the contains check below is false and
            // the editor is shown inside a Dialog.
            AgsvSuaLab.lenh = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.agsvLabLenh") ?: ""
            // With this marker in lenh, the editor is composed straight into the screen with no
            // Dialog around it. Its close callback does nothing.
            if (AgsvSuaLab.lenh.contains("khongdialog")) {
                // Không bọc Dialog.
                AgsvSuaView(session, debugLabPid) {}
                // Returning here skips the Dialog path and all of the list UI below.
                return
            }
            // onDismissRequest is empty, so back or an outside tap does not close this editor.
            // usePlatformDefaultWidth = false lets it span the full width.
            Dialog(
                onDismissRequest = {},
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
            ) {
                AgsvSuaView(session, debugLabPid) {}
            }
            return
        }
        // Debug: mở thẳng màn xem lab theo p và simHost.
        if (!debugLabP.isNullOrEmpty() && !debugSimHost.isNullOrEmpty()) {
            // Both p and simHost must be non-empty. The viewer gets a relative path with p as a
            // query value and a Token for the sim host.
            AgsvXemView("app/xplayer?p=$debugLabP", ConvTarget.Token(debugSimHost, "lab", "lab"), session)
            return
        }
    }

    // Cho phép tạo mới khi có thông tin thử (debug) hoặc đã đăng nhập.
    val coTheTao = (BuildConfig.DEBUG && XvidCloud.thu != null) || session.isSignedIn()

    // Keyed on Unit, so the load runs once when this composable enters composition. Later reloads
    // come only from pull-to-refresh or the create flow.
    LaunchedEffect(Unit) { tai(session, trang, ctx, ds) }

    // Hộp thoại cho hàng đang mở.
    mo.value?.let { hang ->
        Dialog(
            onDismissRequest = { dismissMo(phien, hang, mo) },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            // Stays composed while mo holds this row. Dismissal goes through dismissMo with the
            // same phien and mo.
            MoDialogContent(session, hang, phien, mo)
        }
    }

    // The header is fixed at 56dp. weight(1f) below gives the refresh box all remaining height.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).testTag("xvid.root"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text(
                "Video trên cloud",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The + icon is hidden in the ChuaMo state and shown in every other state.
            if (trang.value != XvidDsTrang.ChuaMo) {
                val dangLoadHeader = dangTao.value
                val daDangNhap = coTheTao
                // Enabled only when no create is running and creation is allowed. For example,
                // signed in with dangTao true gives false, so taps are ignored and the tint drops
                // to 30% alpha.
                val headerEnabled = !dangLoadHeader && daDangNhap
                // The Icon's own contentDescription is null. The semantics modifier supplies the
                // label, and a tap clears the previous name before opening the name dialog.
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).size(40.dp)
                        .clip(CircleShape).background(Color(0xFF2C2C2E))
                        .clickable(enabled = headerEnabled) { tenMoi.value = ""; hoiTen.value = true }
                        .padding(9.dp)
                        .semantics { contentDescription = "Tạo mới" }
                        .testTag("xvid-tao"),
                    tint = if (headerEnabled) Color.White else Color.White.copy(alpha = 0.3f),
                )
            }
        }

        // A pull hands control to refreshDs with the same state holders that tai writes.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { refreshDs(scope, refreshing, session, trang, ctx, ds) },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // A zero-height first item, so the list always has at least one item whatever
                // trang is.
                item { Spacer(modifier = Modifier.height(0.dp)) }
                // Picks the list content from trang. Loi is matched with is because it carries a
                // message, and the other cases are compared as single values.
                when (val t = trang.value) {
                    XvidDsTrang.ChuaMo -> { item { Row(modifier = Modifier.padding(top = 4.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {} } }
                    XvidDsTrang.Dang -> {
                        if (ds.value.isEmpty()) {
                            // Placeholder for an empty list: an empty Row pushed down 80dp with no
                            // content.
                            item { Row(modifier = Modifier.fillMaxSize().padding(top = 80.dp)) {} }
                        } else {
                            item {
                                // The whole row list is one LazyColumn item. DsItem receives this
                                // LazyItemScope.
                                DsItem(phien, ds, mo, this)
                            }
                        }
                    }
                    is XvidDsTrang.Loi -> {
                        item {
                            Card {
                                Box(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // t.s is the message that tai stored, for example when the
                                    // user is not signed in or the connection failed.
                                    Text(t.s, color = Sec, fontSize = 17.sp)
                                }
                            }
                        }
                    }
                    XvidDsTrang.Xong -> { item { XongItem(phien, ds, mo, this) } }
                }
            }
        }
    }

    // Dialog hỏi tên khi bấm "Tạo mới".
    if (hoiTen.value) {
        // The remember sits inside the if, so it is forgotten when the dialog closes and a fresh
        // default name is computed each time the dialog opens.
        val goiY = remember { AgsvTaoMoi.tenMacDinh() }
        // Confirm passes every state holder to createNew. Dismiss or an outside tap only hides the
        // dialog and keeps the typed text.
        AlertDialog(
            onDismissRequest = { hoiTen.value = false },
            confirmButton = {
                TextButton(onClick = { createNew(scope, hoiTen, tenMoi, dangTao, ctx, session, trang, ds, phien, mo) }) { Text("") }
            },
            dismissButton = { TextButton(onClick = { hoiTen.value = false }) { Text("") } },
            title = { Text("") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Đặt tên (bỏ trống = tên mặc định).", fontSize = 13.sp, color = Color.White)
                    // A single-line field bound to tenMoi. decorationBox wraps the inner field so
                    // a hint can be drawn while the text is empty.
                    BasicTextField(
                        value = tenMoi.value, onValueChange = { tenMoi.value = it },
                        singleLine = true,
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        cursorBrush = SolidColor(AgsColors.blue),
                        keyboardOptions = KeyboardOptions.Default,
                        decorationBox = { inner -> TenMoiDecoration(goiY, tenMoi, inner) },
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(7.dp)).background(Color(0xFF1C1C1E))
                            .padding(horizontal = 8.dp, vertical = 8.dp)
                            .testTag("xvid-ten-moi"),
                    )
                }
            },
            containerColor = Color(0xFF2C2C2E),
        )
    }
}

// Accessors for the state holders of AgsvCloudDsView.
private fun getDs(ds: MutableState<List<AgsvCloudDs.Hang>>): List<AgsvCloudDs.Hang> {
    // Each getter and setter pair only reads or writes .value. A write recomposes every composable
    // that read that state.
    return ds.value
}

private fun setDs(ds: MutableState<List<AgsvCloudDs.Hang>>, list: List<AgsvCloudDs.Hang>) {
    ds.value = list
}

private fun getTrang(trang: MutableState<XvidDsTrang>): XvidDsTrang {
    return trang.value
}

private fun setTrang(trang: MutableState<XvidDsTrang>, value: XvidDsTrang) {
    trang.value = value
}

private fun getMo(mo: MutableState<AgsvCloudDs.Hang?>): AgsvCloudDs.Hang? {
    return mo.value
}

private fun setMo(mo: MutableState<AgsvCloudDs.Hang?>, hang: AgsvCloudDs.Hang?) {
    mo.value = hang
}

private fun getHoiTen(hoiTen: MutableState<Boolean>): Boolean {
    return hoiTen.value
}

private fun setHoiTen(hoiTen: MutableState<Boolean>, z: Boolean) {
    hoiTen.value = z
}

internal fun getTenMoi(tenMoi: MutableState<String>): String {
    return tenMoi.value
}

private fun setTenMoi(tenMoi: MutableState<String>, s: String) {
    tenMoi.value = s
}

private fun getDangTao(dangTao: MutableState<Boolean>): Boolean {
    return dangTao.value
}

private fun setDangTao(dangTao: MutableState<Boolean>, z: Boolean) {
    dangTao.value = z
}

private fun getRefreshing(refreshing: MutableState<Boolean>): Boolean {
    return refreshing.value
}

/**
 * Internal, so code elsewhere in the package can toggle the refresh spinner.
 */
internal fun setRefreshing(refreshing: MutableState<Boolean>, z: Boolean) {
    refreshing.value = z
}

/** Tải danh sách project từ API cloud. */
internal suspend fun tai(
    session: AGSSession, trang: MutableState<XvidDsTrang>, ctx: Context,
    ds: MutableState<List<AgsvCloudDs.Hang>>
) {
    // Without test credentials and without sign-in, no request is made. trang becomes Loi and the
    // current rows stay as they are.
    if (XvidCloud.thu == null && !session.isSignedIn()) {
        trang.value = XvidDsTrang.Loi("Chưa đăng nhập AGS — đăng nhập ở tab Cá nhân rồi quay lại.")
        return
    }
    // Any exception while building the request becomes the invalid-address error. The return
    // inside getOrElse exits tai itself, because getOrElse is inline.
    val rq = runCatching {
        XvidCloud.req(ctx, session, "GET", "api/app/xvid/projects", "3")
    }.getOrElse {
        trang.value = XvidDsTrang.Loi("Địa chỉ cloud không hợp lệ."); return
    }
    // On a response, trang is always set from tuMa(code), but ds is replaced only on 200, so a 500
    // keeps the old rows. A thrown send error becomes a Loi built from matKetNoi.
    runCatching { XvidCloud.send(session, rq) }.fold(
        onSuccess = { r ->
            trang.value = XvidDsTrang.tuMa(r.code)
            if (r.code == 200) ds.value = AgsvCloudDs.phanTich(r.body)
        },
        onFailure = { e -> trang.value = XvidDsTrang.Loi(XvidDsTrang.matKetNoi(e)) }
    )
}

/** Mở dự án để sửa; báo nếu dự án đang được mở để sửa. */
internal fun moDuAn(phien: AgsvCloudDs.PhienSua, mo: MutableState<AgsvCloudDs.Hang?>, h: AgsvCloudDs.Hang) {
    // PhienSua.mo returns false for a pid that is already open. In that case a toast is shown and
    // mo is left unchanged, so no second dialog opens.
    if (!phien.mo(h.pid)) { AppToast.show("Dự án này đang mở để sửa"); return }
    mo.value = h
}

/** Card listing the video products; tapping a row opens it. */
@Composable
private fun DanhSach(ds: List<AgsvCloudDs.Hang>, onMo: (AgsvCloudDs.Hang) -> Unit) {
    // With an empty list, only the placeholder text is drawn, because forEachIndexed has nothing
    // to iterate.
    Card {
        if (ds.isEmpty()) {
            Text(
                "Chưa có video — bấm ＋ Tạo mới",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp), color = Sec, fontSize = 17.sp,
            )
        }
        // Separators go only before rows with i > 0, so n rows get n-1 lines. The 50dp start
        // indent equals 16dp row padding plus 22dp icon plus 12dp spacing, which lines it up with
        // the title text.
        ds.forEachIndexed { i, hang ->
            if (i > 0) {
                // Separator between rows, indented past the icon.
                Box(
                    Modifier.fillMaxWidth().padding(start = 50.dp, end = 16.dp).height(0.5.dp)
                        .background(AgsColors.separator)
                )
            }
            // clickable comes before the padding, so the whole padded row is the touch target. The
            // test tag is unique per pid.
            Row(
                Modifier.fillMaxWidth().clickable { onMo(hang) }
                    .padding(horizontal = 16.dp, vertical = 11.dp)
                    .testTag("xvid-hang-" + hang.pid),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Theaters, null, Modifier.size(22.dp), tint = Purple)
                Text(
                    hang.ten, modifier = Modifier.weight(1f), color = AgsColors.blue, fontSize = 17.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                // The "tnum" font feature gives tabular figures, so revision numbers of different
                // lengths keep their digits aligned.
                Text(
                    "rev " + hang.rev, color = AgsColors.blue.copy(alpha = 0.55f), fontSize = 12.sp,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                )
            }
        }
    }
}

/** Shown while xVid is not yet enabled for the account. */
@Composable
private fun ChuaMoView() {
    // Static content with no state or callbacks.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp).testTag("xvid-chua-mo"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.VideoLibrary, null, Modifier.size(50.dp), tint = Purple)
        Text("xVid đang thử nghiệm", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Dựng và sửa video ngay trên điện thoại bằng lời nói với agent: phụ đề, hiệu ứng, chuyển cảnh, chữ động, xuất MP4 lưu vào Thư viện ảnh.",
            color = Sec, fontSize = 16.sp, textAlign = TextAlign.Center,
        )
        Text(
            "Hiện mới mở cho nhóm dùng thử. AGS sẽ báo trong Xóm AGS khi mở rộng cho tài khoản của bạn.",
            color = Sec, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
    }
}

/** Màn sửa video của một dự án: thanh trên có tên dự án + nút "Đóng", khung xem tuỳ chọn và phần giữ chỗ. */
@Composable
fun XvidSuaChoGiu(
    h: AgsvCloudDs.Hang,
    xem: (@Composable () -> Unit)? = null,
    onDong: () -> Unit,
) {
    // systemBarsPadding keeps the top bar clear of the status and navigation bars, because the
    // dialogs that host this screen set decorFitsSystemWindows = false.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding()
            .testTag("xvid-sua-cho-giu"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Thanh trên: tên dự án giữa + nút Đóng bên phải.
        Box(Modifier.fillMaxWidth().height(56.dp)) {
            // The 80dp horizontal padding keeps a long centred title from running under the Đóng
            // button, and a single line with an ellipsis caps its height.
            Text(
                h.ten, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 80.dp),
            )
            // clickable is applied before padding, so the touch area includes the 16dp by 8dp
            // padding around the label.
            Text(
                "Đóng",
                color = AgsColors.blue,
                fontSize = 17.sp,
                modifier = Modifier.align(Alignment.CenterEnd).clickable(onClick = onDong).padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        // Khung xem-mẫu 16:9.
        if (xem != null) Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).testTag("xvid-sua-xem"), content = { xem() })
        // Giữ chỗ: icon, tiêu đề và thông tin dự án.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            // The placeholder body scrolls and is centred vertically when it fits on screen.
            Icon(Icons.Outlined.Movie, null, Modifier.size(48.dp), tint = Purple)
            Text("Sửa video", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // take(8) keeps at most the first 8 characters of the pid; a shorter pid is shown
            // whole. The ellipsis is always appended.
            Text("Dự án ${h.pid.take(8)}… · rev ${h.rev}", color = Sec, fontSize = 13.sp)
        }
    }
}

// Creates a new cloud project, reloads the list and opens the new project in the editor.
suspend fun AgsvCloudDsViewTaoMoi(dangTao: MutableState<Boolean>, ctx: Context, session: AGSSession, trang: MutableState<XvidDsTrang>, ds: MutableState<List<AgsvCloudDs.Hang>>, phien: AgsvCloudDs.PhienSua, mo: MutableState<AgsvCloudDs.Hang?>, ten: String) {
    // Re-entry guard. A call while a create is running returns without doing anything.
    if (dangTao.value) return
    // Set before any work. The finally block clears it on every exit path, including each early
    // return below.
    dangTao.value = true
    try {
        // The pid is generated on the device and becomes part of the PUT path, so the project is
        // created under that id.
        val pid = AgsvTaoMoi.pidMoi()
        // The PUT body comes from thanPut with the chosen name and the current device id.
        // Exceptions from building the request are captured, not thrown.
        val built = runCatching { XvidCloud.req(ctx, session, "PUT", "api/app/xvid/projects/$pid", "3", 0L, AgsvTaoMoi.thanPut(ten, com.selvalio.ags.net.DeviceId.current(ctx))) }
        // Building, sending and a bad status each show their own toast and return before the list
        // is reloaded.
        if (built.isFailure) { com.selvalio.ags.ui.diag.AppToast.show("Không dựng được yêu cầu tạo mới"); return }
        val r = runCatching { XvidCloud.send(session, built.getOrThrow()) }
        if (r.isFailure) { com.selvalio.ags.ui.diag.AppToast.show("Mất kết nối — chưa tạo được video."); return }
        val resp = r.getOrThrow()
        // taoKQ returns a message for status codes it treats as failures and null otherwise, so
        // null means go on.
        val loi = XvidDsTrang.taoKQ(resp.code)
        if (loi != null) { com.selvalio.ags.ui.diag.AppToast.show(loi); return }
        // Reloads the list, then opens a Hang built here with revision 1 and the name normalised
        // by chuanTen, not the row parsed from the reload.
        AgsvCloudDsViewTai(session, trang, ctx, ds)
        AgsvCloudDsViewMoDuAn(phien, mo, AgsvCloudDs.Hang(pid, AgsvTaoMoi.chuanTen(ten), 1L))
    } finally { dangTao.value = false }
}

/**
 * Releases the pid in the session before clearing mo, so the same project can be opened again.
 */
fun AgsvCloudDsViewDong(phien: AgsvCloudDs.PhienSua, h: AgsvCloudDs.Hang, mo: MutableState<AgsvCloudDs.Hang?>) {
    phien.dong(h.pid)
    mo.value = null
}

/**
 * Runs in the caller's scope. refreshing stays true for the whole reload, which keeps the pull
 * indicator visible.
 */
fun AgsvCloudDsViewLamMoi(scope: CoroutineScope, refreshing: MutableState<Boolean>, session: AGSSession, trang: MutableState<XvidDsTrang>, ctx: Context, ds: MutableState<List<AgsvCloudDs.Hang>>) {
    scope.launch {
        refreshing.value = true
        AgsvCloudDsViewTai(session, trang, ctx, ds)
        refreshing.value = false
    }
}

@Composable
fun LazyItemScope.AgsvCloudDsViewItem(phien: AgsvCloudDs.PhienSua, ds: MutableState<List<AgsvCloudDs.Hang>>, mo: MutableState<AgsvCloudDs.Hang?>) {
    // remember(phien) keeps the same click lambda across recompositions. Each click goes through
    // the session check before mo is set.
    DanhSach(ds.value, remember(phien) { { h: AgsvCloudDs.Hang -> AgsvCloudDsViewMoDuAn(phien, mo, h) } })
}

@Composable
private fun AgsvCloudDsViewSua(session: AGSSession, h: AgsvCloudDs.Hang, phien: AgsvCloudDs.PhienSua, mo: MutableState<AgsvCloudDs.Hang?>) {
    val pid = h.pid
    // Keyed on phien and h, so the close callback is rebuilt only when the session or the row
    // changes. It releases the pid and clears mo.
    val onDong = remember(phien, h) { { phien.dong(h.pid); mo.value = null } }
    AgsvSuaView(session, pid, onDong)
}

// Mục danh sách: chọn một hàng sẽ mở phiên sửa đó.
@Composable
private fun LazyItemScope.agsvCloudDsViewItem(
    phien: AgsvCloudDs.PhienSua,
    ds: MutableState<List<AgsvCloudDs.Hang>>,
    mo: MutableState<AgsvCloudDs.Hang?>,
) {
    // In this variant a click sets mo directly, without asking PhienSua whether the pid is already
    // open.
    DanhSach(
        agsvCloudDsViewLambda1(ds),
        remember(phien) { { hang: AgsvCloudDs.Hang -> mo.value = hang } },
    )
}

// Ô nhập tên: hiện gợi ý khi tên còn trống.
@Composable
private fun agsvCloudDsViewInner(
    goiY: String,
    tenMoi: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    // The hint and the field share the top-left corner. The hint is drawn first, so the field's
    // text and cursor appear above it.
    Box(contentAlignment = Alignment.TopStart) {
        // The hint shows only while the typed name is empty. It disappears on the first character.
        if (agsvCloudDsViewLambda14(tenMoi).isEmpty()) {
            Text(goiY, fontSize = 15.sp, color = Color(0x4DEBEBF5))
        }
        inner()
    }
}

// Đóng hộp hỏi tên rồi tạo phiên sửa mới trong coroutine.
private fun agsvCloudDsViewOnClick(
    scope: CoroutineScope,
    hoiTen: MutableState<Boolean>,
    tenMoi: MutableState<String>,
    dangTao: MutableState<Boolean>,
    ctx: Context,
    session: AGSSession,
    trang: MutableState<Int>,
    ds: MutableState<List<AgsvCloudDs.Hang>>,
    phien: AgsvCloudDs.PhienSua,
    mo: MutableState<AgsvCloudDs.Hang?>,
) {
    // The name dialog is closed before the coroutine starts, so it is gone while the create runs.
    agsvCloudDsViewLambda12(hoiTen, false)
    scope.launch {
        dangTao.value = true
        try {
            // The name is trimmed before tao, so a name of only spaces reaches tao as "".
            val moi = phien.tao(ctx, session, agsvCloudDsViewLambda14(tenMoi).trim())
            // The list is fetched again with the current trang value once the new project exists.
            ds.value = phien.danhSach(ctx, session, trang.value)
            mo.value = moi
            // The name is cleared only after tao and danhSach both return. If either throws, the
            // finally block still resets dangTao.
            tenMoi.value = ""
        } finally {
            dangTao.value = false
        }
    }
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    // clip comes before background, so the cell colour fills only the rounded 22dp shape. The 16dp
    // side padding is applied first, which insets the card from the screen edges.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(AgsColors.cell),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}
