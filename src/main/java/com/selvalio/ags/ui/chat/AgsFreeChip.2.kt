package com.selvalio.ags.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.AgsFreeChip
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars
import kotlinx.coroutines.launch

/**
 * Popup cài đặt AGS FREE: tab quản lý (model đang dùng, quy tắc xoay vòng) và tab nâng cao
 * (thứ tự nguồn model của agent).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgsFreeGearSheet(
    target: ConvTarget,
    convId: String,
    session: AGSSession,
    chip: AgsFreeChip,
    onDoi: suspend (String) -> String?,
    onDismiss: () -> Unit,
    debugSeed: Boolean = false,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // One HostClient per target; a new target gets a new client, while a new convId or session
    // reuses the old one.
    val client = remember(target) { HostClient(context, session, target) }
    var tab by remember { mutableIntStateOf(0) }
    // Quy tắc xoay
    var mau by remember { mutableStateOf("") }
    var khongHoa by remember { mutableStateOf(true) }
    var laRegex by remember { mutableStateOf(false) }
    var dangSua by remember { mutableStateOf<String?>(null) }
    var hienForm by remember { mutableStateOf(false) }
    var loi by remember { mutableStateOf("") }
    // debugSeed: dữ liệu mẫu để xem giao diện.
    var ds by remember {
        mutableStateOf(if (debugSeed) listOf(AgsFreeLuat("u1", "rate limit exceeded", true, false)) else emptyList())
    }
    var heThong by remember {
        mutableStateOf(
            if (debugSeed) listOf("429 Too Many Requests", "quota exceeded", "context length exceeded")
            else emptyList(),
        )
    }
    // Tab nâng cao
    var thuTu by remember { mutableStateOf(listOf(AgsFreeTangItem("free", "", "Model FREE của Agent"))) }
    var playlists by remember { mutableStateOf(if (debugSeed) listOf(AgsFreePlaylistOption("p1", "Nhanh miễn phí")) else emptyList()) }
    var hoTroPlaylist by remember { mutableStateOf(chip.hoTroPlaylist) }
    var chonThem by remember { mutableStateOf("") }
    var loiTT by remember { mutableStateOf("") }
    var menuThemMo by remember { mutableStateOf(false) }

    // Reloads the user's rules and the read-only system rules. Each call is wrapped on its own, so
    // a failed call keeps the list it would have set, and nothing is shown to the user. In
    // debugSeed mode it returns at once, so the sample data stays.
    suspend fun nap() {
        if (debugSeed) return
        runCatching { AgsFreeApi.danhSachLuat(client) }.onSuccess { ds = it }
        runCatching { AgsFreeApi.capabilities(client) }.onSuccess { caps ->
            val chuoi = caps.optJSONObject("chuoi_model_mac_dinh")?.optJSONObject("dong")
            // Order matters: the config "fallback_errors" are inserted at index 0 after the rest
            // are built, so they come first. Example: fallback_errors ["429"], tu_dong_fallback
            // true and tu_xoay_luon ["quota"] give ["429", "bad request", "quota"].
            heThong = buildList {
                if (chuoi?.optBoolean("tu_dong_fallback", false) == true) add("bad request")
                addAll(chuoi?.optJSONArray("tu_xoay_luon")?.strings().orEmpty())
                caps.optJSONObject("config")
                    ?.optJSONObject("auto_fallback_errors")
                    ?.optJSONArray("fallback_errors")
                    ?.strings()
                    ?.let { addAll(0, it) }
            }
        }
    }

    // Đổi model qua onDoi; thông báo trả về (nếu có) hiện ở dòng lỗi.
    suspend fun doi(huong: String) {
        // A null result clears the error line; any other text is shown in red under the tab 0
        // sections.
        loi = onDoi(huong).orEmpty()
    }
    suspend fun napThuTu() {
        // An empty chain string counts as one "free" tier, and the string is split on "|". The
        // tier index is part of each key, so two tiers of the same kind get distinct keys, e.g.
        // "free#0" and "free#2". A failed read, or debugSeed, makes the list empty.
        thuTu = (if (debugSeed) null else runCatching { AgsFreeApi.docChuoiAgent(client, convId) }.getOrNull())
            ?.ifEmpty { "free" }
            ?.split("|")
            ?.mapIndexed { i, c ->
                val tang = AgsFreeParsers.phanTangChuoi(c)
                AgsFreeTangItem(tang.loai, "${tang.loai}#$i", AgsFreeParsers.moTaTang(tang))
            }
            .orEmpty()
        runCatching { AgsFreeApi.capabilities(client) }.onSuccess { caps ->
            hoTroPlaylist = caps.optBoolean("ags_free_agent_playlist_enabled", hoTroPlaylist)
            playlists = AgsFreeApi.docPlaylist(caps).map { AgsFreePlaylistOption(it.id, it.ten) }
        }.onFailure { loiTT = it.message ?: "Không tải được cấu hình model" }
        // This must run after thuTu is reassigned above, so it sees the new chain. It also runs
        // when the capabilities call failed, using the old playlists.
        playlists = AgsFreeParsers.ganTenPlaylist(thuTu, playlists)
    }
    // Restarts when convId or debugSeed changes. The two loads run one after the other, and
    // capabilities is fetched by each of them.
    LaunchedEffect(convId, debugSeed) {
        nap()
        napThuTu()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Black,
    ) {
        DarkDialogBars(android.graphics.Color.BLACK)
        Column(
            Modifier.fillMaxWidth().heightIn(max = 680.dp).testTag("popup-ags-free"),
        ) {
            Box(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 16.dp)) {
                Text(
                    "AGS FREE",
                    Modifier.align(Alignment.Center),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                )
                TextButton(
                    onClick = onDismiss,
                    Modifier.align(Alignment.CenterEnd).testTag("nut-dong-ags-free"),
                ) { Text("Đóng") }
            }
            SingleChoiceSegmentedButtonRow(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("tab-ags-free-popup"),
            ) {
                // itemShape's count of 2 must match the number of labels. Selecting the second tab
                // reloads the chain each time, so edits made elsewhere show up.
                listOf("AGS Free Quản Lý", "AGS Free Nâng Cao").forEachIndexed { i, nhan ->
                    SegmentedButton(
                        selected = tab == i,
                        onClick = {
                            tab = i
                            if (i == 1) scope.launch { napThuTu() }
                        },
                        shape = SegmentedButtonDefaults.itemShape(i, 2),
                    ) { Text(nhan) }
                }
            }
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (tab == 0) {
                    FreeSection("MODEL ĐANG SỬ DỤNG") {
                        Text(
                            AgsFreeParsers.tenModel(chip),
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                            fontSize = 15.sp,
                            modifier = Modifier.padding(14.dp).testTag("ten-model-ags-free"),
                        )
                        HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Đổi", Modifier.weight(1f), fontSize = 15.sp, color = Color.White)
                            // Both buttons stay disabled unless the chip is on and no change is
                            // already running, which avoids overlapping onDoi calls. The haptic
                            // fires before the coroutine starts.
                            OutlinedButton(
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    scope.launch { doi("lui") }
                                },
                                modifier = Modifier.padding(end = 8.dp).testTag("nut-lui-model-ags-free"),
                                enabled = chip.bat && !chip.dangDoi,
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                            ) { Text("Lùi") }
                            OutlinedButton(
                                onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    scope.launch { doi("xoay") }
                                },
                                modifier = Modifier.testTag("nut-xoay-model-ags-free"),
                                enabled = chip.bat && !chip.dangDoi,
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                            ) { Text("Xoay") }
                        }
                    }

                    FreeSection("XOAY VÒNG MODEL") {
                        Text(
                            "Tự xoay khi Agent có những chữ sau:",
                            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            fontSize = 12.sp,
                            color = Color.White.copy(alpha = 0.6f),
                        )
                        HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                        Column(
                            Modifier.fillMaxWidth().testTag("danh-sach-quy-tac-ags-free"),
                        ) {
                            // Luật hệ thống: chỉ xem, hiện trước luật của người dùng.
                            heThong.forEach { mem ->
                                LuatRow(
                                    mem,
                                    xam = true,
                                    onTap = {},
                                    onGiuLau = {},
                                )
                            }
                            // Luật của người dùng: giữ lâu để sửa.
                            ds.forEach { luat ->
                                LuatRow(
                                    text = luat.mau + (if (luat.hoa) "  (i)" else "") +
                                        (if (luat.re) "  [regex]" else ""),
                                    xam = false,
                                    onTap = {
                                        scope.launch {
                                            // In debugSeed mode the rule is removed locally only.
                                            // Otherwise a failed delete is ignored, and the reload
                                            // below shows whether it took effect.
                                            if (debugSeed) ds = ds - luat
                                            else runCatching { AgsFreeApi.xoaLuat(client, luat.id) }
                                            nap()
                                        }
                                    },
                                    onGiuLau = {
                                        dangSua = luat.id
                                        mau = luat.mau
                                        khongHoa = luat.hoa
                                        laRegex = luat.re
                                        loi = ""
                                        hienForm = true
                                    },
                                )
                            }
                        }
                        // Add mode: dangSua null means create. New rules start case-insensitive
                        // and not regex.
                        TextButton(
                            onClick = { dangSua = null; mau = ""; khongHoa = true; laRegex = false; loi = ""; hienForm = true },
                            modifier = Modifier.padding(horizontal = 6.dp).testTag("nut-them-quy-tac-ags-free"),
                        ) { Text("Thêm quy tắc") }
                    }
                    if (hienForm) {
                        FreeSection(if (dangSua == null) "THÊM QUY TẮC" else "SỬA QUY TẮC") {
                            Text(
                                "'chữ' — xoay khi báo lỗi có chữ đó. Không phân biệt hoa/thường." +
                                    "\n/…/ — dùng mẫu Regex. VD: /3[0-9][0-9]|Tool call Failed/",
                                fontSize = 12.sp,
                                color = Color.White.copy(alpha = 0.6f),
                            )
                            androidx.compose.material3.OutlinedTextField(
                                value = mau,
                                onValueChange = {
                                    mau = it
                                    laRegex = AgsFreeParsers.coGoiRegex(it)
                                },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth().testTag("o-luat"),
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    khongHoa,
                                    { khongHoa = it },
                                    Modifier.testTag("check-khong-hoa-thuong"),
                                )
                                Text("Không hoa thường", fontSize = 13.sp, color = Color.White)
                                Spacer(Modifier.weight(1f))
                                OutlinedButton(
                                    onClick = { hienForm = false; loi = "" },
                                    modifier = Modifier.testTag("nut-huy-quy-tac-ags-free"),
                                ) { Text("Huỷ") }
                                Spacer(Modifier.width(6.dp))
                                // Switches to add mode and empties the text, but keeps the case
                                // and regex flags as they were.
                                OutlinedButton(
                                    onClick = {
                                        dangSua = null
                                        mau = ""
                                        loi = ""
                                    },
                                    modifier = Modifier.testTag("nut-moi-quy-tac-ags-free"),
                                ) { Text("Mới") }
                                Spacer(Modifier.width(6.dp))
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // In debugSeed mode nothing is sent, yet this still
                                            // counts as success: the form closes, and nap leaves
                                            // the sample list unchanged. On failure the form stays
                                            // open with the message in loi.
                                            runCatching {
                                                // dangSua is null when adding, or the id of the rule
                                                // being edited.
                                                if (!debugSeed) AgsFreeApi.luuLuat(client, dangSua, mau, khongHoa, laRegex)
                                            }.onSuccess {
                                                hienForm = false
                                                nap()
                                            }.onFailure { loi = it.message ?: "Không lưu được quy tắc" }
                                        }
                                    },
                                    modifier = Modifier.testTag("nut-khop-quy-tac-ags-free"),
                                ) { Text(if (dangSua == null) "Khớp" else "Lưu") }
                            }
                        }
                    }
                    if (loi.isNotEmpty()) {
                        Text(loi, fontSize = 12.sp, color = AgsColors.red, modifier = Modifier.padding(horizontal = 4.dp))
                    }
                } else {
                    FreeSection("CHẠY AGENT THEO THỨ TỰ MODEL NHƯ SAU:") {
                        thuTu.forEachIndexed { i, tang ->
                            LuatRow(
                                text = "${i + 1}. ${tang.ten}",
                                xam = false,
                                onTap = {},
                                onGiuLau = {
                                    if (tang.loai != "tu_viet") {
                                        loiTT = ""
                                        scope.launch {
                                            runCatching {
                                                AgsFreeApi.suaChuoiAgent(
                                                    client,
                                                    convId,
                                                    AgsFreeParsers.boTangChuoi(thuTu, i),
                                                )
                                            }.onSuccess { napThuTu() }
                                                .onFailure { loiTT = it.message ?: "Không xoá được nguồn" }
                                        }
                                    }
                                },
                            )
                        }
                    }

                    // Recomputed on every recomposition from the current chain, the playlist flag
                    // and the playlist list.
                    val chonDuoc = AgsFreeParsers.tuyChonThem(thuTu, hoTroPlaylist, playlists)
                    FreeSection("THÊM NGUỒN") {
                        ExposedDropdownMenuBox(menuThemMo, onExpandedChange = { menuThemMo = !menuThemMo }) {
                            OutlinedTextField(
                                value = chonDuoc.firstOrNull { it.id == chonThem }?.nhan.orEmpty(),
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Chọn nguồn") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(menuThemMo) },
                                modifier = Modifier.menuAnchor().fillMaxWidth().testTag("chon-nguon-tab-nang-cao-ags-free"),
                            )
                            ExposedDropdownMenu(menuThemMo, onDismissRequest = { menuThemMo = false }) {
                                chonDuoc.forEach {
                                    DropdownMenuItem(
                                        text = { Text(it.nhan) },
                                        onClick = {
                                            chonThem = it.id
                                            menuThemMo = false
                                        },
                                        modifier = Modifier.testTag("lua-nguon-tab-nang-cao-ags-free-${it.id}"),
                                    )
                                }
                            }
                        }
                        // Enabled only once something is chosen. The choice is cleared only on
                        // success, so a failed add can be retried as is.
                        OutlinedButton(
                            onClick = {
                                loiTT = ""
                                scope.launch {
                                    runCatching {
                                        AgsFreeApi.suaChuoiAgent(
                                            client,
                                            convId,
                                            AgsFreeParsers.themTangChuoi(thuTu, chonThem),
                                        )
                                    }.onSuccess {
                                        chonThem = ""
                                        napThuTu()
                                    }.onFailure { loiTT = it.message ?: "Không thêm được nguồn" }
                                }
                            },
                            enabled = chonThem.isNotEmpty(),
                            modifier = Modifier.testTag("nut-them-tab-nang-cao-ags-free"),
                        ) { Text("Thêm") }
                    }
                    // Errors for tab 1 are kept in loiTT, apart from loi, so each tab shows only
                    // its own message.
                    if (loiTT.isNotEmpty()) {
                        Text(
                            loiTT,
                            fontSize = 12.sp,
                            color = AgsColors.red,
                            modifier = Modifier.padding(horizontal = 4.dp).testTag("loi-tab-nang-cao-ags-free"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Section box with its title set on the top border. The title comes after the Column, so it is
 * drawn on top. The -8dp offset lifts it onto the border line, and its black background hides the
 * line behind the text.
 */
@Composable
private fun FreeSection(tieu: String, body: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
                .background(Color.Black, RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { body() }
        Text(
            tieu,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Medium,
            color = Color.White.copy(alpha = 0.6f),
            modifier = Modifier.padding(start = 12.dp).offset(y = (-8).dp)
                .background(Color.Black)
                .padding(horizontal = 4.dp),
        )
    }
}

/**
 * One rule or tier row, cut to a single line. A tap and a long press run separate handlers. xam
 * rows get a grey fill and dimmed text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LuatRow(
    text: String,
    xam: Boolean,
    onTap: () -> Unit,
    onGiuLau: () -> Unit,
) {
    Text(
        text,
        fontSize = 13.5.sp,
        color = if (xam) Color.White.copy(alpha = 0.6f) else Color.White,
        maxLines = 1,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (xam) Color(0xFF40465C) else Color.Transparent,
                RoundedCornerShape(12.dp),
            )
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .combinedClickable(onClick = onTap, onLongClick = onGiuLau)
            .padding(14.dp),
    )
}
