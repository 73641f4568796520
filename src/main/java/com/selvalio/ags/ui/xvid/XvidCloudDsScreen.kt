package com.selvalio.ags.ui.xvid

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.platform.testTag
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.collections.emptyList

/**
 * Alpha 0x99 = 153/255, about 60% opacity.
 */
internal val Sec = Color(0x99EBEBF5)
private val Purple = Color(0xFFBF5AF2)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgsvCloudDsView(session: AGSSession) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val ds = remember { mutableStateOf<List<AgsvCloudDs.Hang>>(emptyList()) }
    val trang = remember { mutableStateOf<XvidDsTrang>(XvidDsTrang.Dang) }
    // A non-null value means the dialog for that row is shown. Clearing it closes the dialog.
    val mo = remember { mutableStateOf<AgsvCloudDs.Hang?>(null) }
    // A single edit session is created once and shared by the list items and the row dialog.
    val phien = remember { AgsvCloudDs.PhienSua() }
    val hoiTen = remember { mutableStateOf(false) }
    val tenMoi = remember { mutableStateOf("") }
    val dangTao = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }

    // Debug: nạp thông tin thử Xvid từ intent khi chưa có.
    if (BuildConfig.DEBUG && XvidCloud.thu == null) {
        ((ctx as? Activity)?.intent)?.let { intent ->
            val debugXvid = intent.getStringExtra("ags.debug.agsvCloud")
            val debugXvidTok = intent.getStringExtra("ags.debug.agsvCloudTok")
            if (!debugXvid.isNullOrEmpty() && !debugXvidTok.isNullOrEmpty()) {
                // Test credentials are set only when both extras are non-empty and none are set
                // yet, so later recompositions never overwrite them.
                XvidCloud.thu = XvidCloud.Thu(debugXvid, debugXvidTok)
            }
        }
    }

    if (BuildConfig.DEBUG) {
        // Debug: xử lý lưới chữ từ intent trên luồng IO.
        val cells = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.agsvTextGrid")
        if (cells != null) {
            // Keyed on the grid string, so the effect runs once per distinct value instead of on
            // every recomposition.
            LaunchedEffect(cells) { withContext(Dispatchers.IO) { debugTextGrid(ctx, cells) } }
        }
        // An empty pid becomes null, so an empty extra counts the same as a missing one.
        val debugLabPid = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.agsvCloudPid")?.ifEmpty { null }
        val debugLabP = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.agsvLabP")
        val debugSimHost = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.simHost")
        // Debug: mở thẳng màn sửa lab theo pid.
        if (debugLabPid != null) {
            if (!debugSimHost.isNullOrEmpty()) {
                // The test host is replaced only when a non-empty simHost is given. Otherwise the
                // current value of hostThu is kept.
                AgsvSuaLab.hostThu = ConvTarget.Token(debugSimHost, "lab", "lab") to "lab-host-thu"
            }
            // Defaults to "" when the extra is missing, so the "khongdialog" check below is false
            // and the Dialog wrapper is used.
            AgsvSuaLab.lenh = (ctx as? Activity)?.intent?.getStringExtra("ags.debug.agsvLabLenh") ?: ""
            if (AgsvSuaLab.lenh.contains("khongdialog")) {
                // Không bọc Dialog.
                AgsvSuaView(session, debugLabPid) {}
                // Returning here skips the rest of the screen, including the list load, the header
                // and the create dialog.
                return
            }
            // onDismissRequest does nothing, so back and outside taps cannot close this debug
            // dialog; usePlatformDefaultWidth = false lets the content use the full screen width.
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
            // Needs both p and simHost. With only one of them, the normal list screen is shown.
            AgsvXemView("app/xplayer?p=$debugLabP", ConvTarget.Token(debugSimHost, "lab", "lab"), session)
            return
        }
    }

    // Cho phép tạo mới khi có thông tin thử (debug) hoặc đã đăng nhập.
    val coTheTao = (BuildConfig.DEBUG && XvidCloud.thu != null) || session.isSignedIn()

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition. Later reloads come only from pull-to-refresh.
    LaunchedEffect(Unit) { tai(session, trang, ctx, ds) }

    // Hộp thoại cho hàng đang mở.
    mo.value?.let { hang ->
        Dialog(
            onDismissRequest = { dismissMo(phien, hang, mo) },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            MoDialogContent(session, hang, phien, mo)
        }
    }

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
            // The add button is hidden entirely in the ChuaMo state, not just disabled.
            if (trang.value != XvidDsTrang.ChuaMo) {
                val dangLoadHeader = dangTao.value
                val daDangNhap = coTheTao
                // The add button is disabled while a create is running or when creating is not
                // allowed. This stops a second create from starting before the first one finishes.
                val headerEnabled = !dangLoadHeader && daDangNhap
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

        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { refreshDs(scope, refreshing, session, trang, ctx, ds) },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item { Spacer(modifier = Modifier.height(0.dp)) }
                when (val t = trang.value) {
                    XvidDsTrang.ChuaMo -> { item { Row(modifier = Modifier.padding(top = 4.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {} } }
                    XvidDsTrang.Dang -> {
                        // With no rows, an empty row with 80dp top padding is shown in place of
                        // the list.
                        if (ds.value.isEmpty()) {
                            item { Row(modifier = Modifier.fillMaxSize().padding(top = 80.dp)) {} }
                        } else {
                            item {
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
                                    // The error text is shown inside the list, so pull-to-refresh
                                    // still works from the error state.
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
        // Remembered, so the suggested name is computed once while the dialog stays open and
        // recomputed each time it is opened again.
        val goiY = remember { AgsvTaoMoi.tenMacDinh() }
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
