/*
 * Shows a modal bottom sheet with two tabs for AGS FREE settings, and talks to the host over
 * HostClient raw GET and POST calls with JSON bodies. The first tab shows the chip's model name
 * and Lùi and Xoay buttons that go through the onDoi callback. It also lists read-only system
 * rules above the user's rotation rules, with a form to create or edit a rule. The second tab
 * shows the conversation's ordered source chain, which is a "|"-joined string, and lets entries be
 * removed or added. Every write goes through AgsFreeApi and is followed by a reload, so the UI
 * state is rebuilt from the host. chatScreenAgsFreeGoi posts a chat action, replaces the chip from
 * the reply and shows a hint that clears itself after a delay.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.ui.graphics.Color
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.content.Context
import com.selvalio.ags.data.AGSConversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private val ChipLime = Color(0xFF9BE15DL)
private val SheetCardBg = Color(0xFF1C1C1EL)
private val ChipSwitchOn = Color(0xFF1F6B2AL)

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
    // Keyed only on target, so a new HostClient is built when the target changes; a change of
    // session or context alone keeps the old client.
    val client = remember(target) { HostClient(context, session, target) }
    // 0 is the management tab and 1 is the advanced tab, matching the index order of the segmented
    // button labels below.
    var tab by remember { mutableIntStateOf(0) }
    // Quy tắc xoay
    var mau by remember { mutableStateOf("") }
    // Defaults to true, the same value the "Thêm quy tắc" button resets it to.
    var khongHoa by remember { mutableStateOf(true) }
    var laRegex by remember { mutableStateOf(false) }
    // Null means the form creates a new rule; otherwise it holds the id of the rule being edited
    // and picks the section title, the button label and the save endpoint.
    var dangSua by remember { mutableStateOf<String?>(null) }
    var hienForm by remember { mutableStateOf(false) }
    // Single message line for tab 0: it holds both save errors and whatever text onDoi returns.
    var loi by remember { mutableStateOf("") }
    // debugSeed: dữ liệu mẫu để xem giao diện.
    var ds by remember {
        // Without debugSeed this starts empty and is filled by nap once the effect below runs.
        mutableStateOf(if (debugSeed) listOf(AgsFreeLuat("u1", "rate limit exceeded", true, false)) else emptyList())
    }
    // System rules are shown greyed and cannot be edited; nap rebuilds them from the capabilities
    // response.
    var heThong by remember {
        mutableStateOf(
            if (debugSeed) listOf("429 Too Many Requests", "quota exceeded", "context length exceeded")
            else emptyList(),
        )
    }
    // Tab nâng cao
    var thuTu by remember { mutableStateOf(listOf(AgsFreeTangItem("free", "", "Model FREE của Agent"))) }
    // Replaced in napThuTu, first from capabilities and then by AgsFreeParsers.ganTenPlaylist.
    var playlists by remember { mutableStateOf(if (debugSeed) listOf(AgsFreePlaylistOption("p1", "Nhanh miễn phí")) else emptyList()) }
    // Seeded from the chip; napThuTu overwrites it with the capabilities flag and keeps this value
    // when the key is absent.
    var hoTroPlaylist by remember { mutableStateOf(chip.hoTroPlaylist) }
    // Holds the key (pair.first) of the chosen add option; while it is empty the Thêm button is
    // disabled.
    var chonThem by remember { mutableStateOf("") }
    // Error line for the advanced tab only, kept apart from loi so the two tabs do not show each
    // other's errors.
    var loiTT by remember { mutableStateOf("") }
    var menuThemMo by remember { mutableStateOf(false) }

    // The two loads are wrapped separately, so a failure in one leaves only its own state
    // unchanged and does not stop the other.
    suspend fun nap() {
        if (debugSeed) return
        // On failure ds keeps its previous list instead of being cleared.
        runCatching { AgsFreeApi.danhSachLuat(client) }.onSuccess { ds = it }
        runCatching { AgsFreeApi.capabilities(client) }.onSuccess { caps ->
            val chuoi = caps.optJSONObject("chuoi_model_mac_dinh")?.optJSONObject("dong")
            // Final order: config fallback errors first, then "bad request", then tu_xoay_luon.
            // For example, fallback_errors ["a"], tu_dong_fallback true and tu_xoay_luon ["b"]
            // give ["a", "bad request", "b"].
            heThong = buildList {
                if (chuoi?.optBoolean("tu_dong_fallback", false) == true) add("bad request")
                addAll(chuoi?.optJSONArray("tu_xoay_luon")?.strings().orEmpty())
                // Inserted at index 0 after the other items were added, which is why these come
                // first.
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
        // A null result becomes "", which hides the error line; a non-empty result is shown as the
        // message.
        loi = onDoi(huong).orEmpty()
    }
    // An empty chain string is read as "free". Each "|" segment becomes an item whose key is its
    // loai plus "#" and its index, so two entries with the same loai keep distinct keys. For
    // example, "free|free" gives keys "free#0" and "free#1". In debug mode, or when the read
    // fails, the list becomes empty.
    suspend fun napThuTu() {
        thuTu = (if (debugSeed) null else runCatching { AgsFreeApi.docChuoiAgent(client, convId) }.getOrNull())
            ?.ifEmpty { "free" }
            ?.split("|")
            ?.mapIndexed { i, c ->
                val tang = AgsFreeParsers.phanTangChuoi(c)
                AgsFreeTangItem(tang.loai, "${tang.loai}#$i", AgsFreeParsers.moTaTang(tang))
            }
            .orEmpty()
        // Only the capabilities call is wrapped in onFailure; a failed chain read above shows no
        // message.
        if (!debugSeed) runCatching { AgsFreeApi.capabilities(client) }.onSuccess { caps ->
            hoTroPlaylist = caps.optBoolean("ags_free_agent_playlist_enabled", hoTroPlaylist)
            playlists = AgsFreeApi.docPlaylist(caps).map { AgsFreePlaylistOption(it.id, it.ten) }
        }.onFailure { loiTT = it.message ?: "Không tải được cấu hình model" }
        // Runs even when capabilities failed or in debug mode, so it works on whatever playlists
        // currently holds.
        playlists = AgsFreeParsers.ganTenPlaylist(thuTu, playlists)
    }
    // Keyed on convId and debugSeed, so it reruns when either changes; nap finishes before
    // napThuTu starts because both run in one coroutine.
    LaunchedEffect(convId, debugSeed) {
        nap()
        napThuTu()
    }

    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Black,
    ) {
        DarkDialogBars(android.graphics.Color.BLACK)
        // The 680dp height cap is what makes the inner column scroll once the rule lists grow.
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
            // Choosing the advanced tab reloads the chain every time; going back to tab 0 reloads
            // nothing.
            SingleChoiceSegmentedButtonRow(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("tab-ags-free-popup"),
            ) {
                // itemShape(i, 2) shapes the outer corners for a row of exactly two segments.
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
            // The padding comes after verticalScroll, so it sits inside the scrolled content and
            // moves with it.
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (tab == 0) {
                    FreeSection("MODEL ĐANG SỬ DỤNG") {
                        // AgsFreeParsers.tenModel derives the label from the current chip.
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
                            // Both change buttons are enabled only while the chip is on and no
                            // change is in progress. The haptic fires at once, before the suspend
                            // call starts.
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
                        // System rules come first and do nothing on tap or long press; user rules
                        // follow and can be acted on.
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
                                            // A single tap deletes the rule at once. In debug mode
                                            // it is removed only locally, because nap returns
                                            // early there. Otherwise a failed delete is swallowed
                                            // and the reload shows whatever the host still holds.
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
                        // Resets every form field to create-mode defaults, the same values the
                        // state starts with.
                        TextButton(
                            onClick = { dangSua = null; mau = ""; khongHoa = true; laRegex = false; loi = ""; hienForm = true },
                            modifier = Modifier.padding(horizontal = 6.dp).testTag("nut-them-quy-tac-ags-free"),
                        ) { Text("Thêm quy tắc") }
                    }
                    if (hienForm) {
                        // The same form serves both create and edit; only dangSua tells them
                        // apart.
                        FreeSection(if (dangSua == null) "THÊM QUY TẮC" else "SỬA QUY TẮC") {
                            Text(
                                "'chữ' — xoay khi báo lỗi có chữ đó. Không phân biệt hoa/thường." +
                                    "\n/…/ — dùng mẫu Regex. VD: /3[0-9][0-9]|Tool call Failed/",
                                fontSize = 12.sp,
                                color = Color.White.copy(alpha = 0.6f),
                            )
                            // laRegex has no control of its own: each keystroke recomputes it from
                            // the text through AgsFreeParsers.coGoiRegex, so a loaded rule's regex
                            // flag lasts only until the text is edited.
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
                                // Cancel hides the form and clears the message but keeps the typed
                                // values, so reopening through "Thêm quy tắc" resets them while a
                                // long press loads the chosen rule.
                                OutlinedButton(
                                    onClick = { hienForm = false; loi = "" },
                                    modifier = Modifier.testTag("nut-huy-quy-tac-ags-free"),
                                ) { Text("Huỷ") }
                                Spacer(Modifier.width(6.dp))
                                // Switches to create mode by clearing the id and the text;
                                // khongHoa and laRegex keep their current values.
                                OutlinedButton(
                                    onClick = {
                                        dangSua = null
                                        mau = ""
                                        loi = ""
                                    },
                                    modifier = Modifier.testTag("nut-moi-quy-tac-ags-free"),
                                ) { Text("Mới") }
                                Spacer(Modifier.width(6.dp))
                                // In debug mode the runCatching block does nothing and succeeds,
                                // so the form closes and nap returns early without adding any
                                // rule.
                                Button(
                                    onClick = {
                                        scope.launch {
                                            runCatching {
                                                if (!debugSeed) AgsFreeApi.luuLuat(client, dangSua, mau, khongHoa, laRegex)
                                            }.onSuccess {
                                                hienForm = false
                                                // dangSua and mau are not reset here, so the next
                                                // "Thêm quy tắc" or long press is what sets up the
                                                // form again.
                                                nap()
                                            }.onFailure { loi = it.message ?: "Không lưu được quy tắc" }
                                        }
                                    },
                                    modifier = Modifier.testTag("nut-khop-quy-tac-ags-free"),
                                ) { Text(if (dangSua == null) "Khớp" else "Lưu") }
                            }
                        }
                    }
                    // Shown only on tab 0; onDoi messages and save errors share this line.
                    if (loi.isNotEmpty()) {
                        Text(loi, fontSize = 12.sp, color = AgsColors.red, modifier = Modifier.padding(horizontal = 4.dp))
                    }
                } else {
                    // Entries are numbered from 1 in chain order, which is the order the chain
                    // string is stored in.
                    FreeSection("CHẠY AGENT THEO THỨ TỰ MODEL NHƯ SAU:") {
                        thuTu.forEachIndexed { i, tang ->
                            LuatRow(
                                text = "${i + 1}. ${tang.ten}",
                                xam = false,
                                onTap = {},
                                onGiuLau = {
                                    if (tang.loai != "tu_viet") {
                                        // Long press removes the entry unless its loai is
                                        // "tu_viet", which ignores the gesture. The shortened
                                        // chain from boTangChuoi is posted, then the chain is
                                        // reloaded.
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

                    // Recomputed on every recomposition from the chain, the playlist flag and the
                    // playlists; each option pairs a key with a display label.
                    val chonDuoc = AgsFreeParsers.tuyChonThem(thuTu, hoTroPlaylist, playlists)
                    FreeSection("THÊM NGUỒN") {
                        // The expanded flag is toggled on each request instead of set to the value
                        // passed in.
                        ExposedDropdownMenuBox(menuThemMo, onExpandedChange = { menuThemMo = !menuThemMo }) {
                            // Shows the label of the chosen key, or nothing when the key is not
                            // among the current options.
                            OutlinedTextField(
                                value = chonDuoc.firstOrNull { it.first == chonThem }?.second.orEmpty(),
                                onValueChange = {},
                                readOnly = true,
                                label = { Text("Chọn nguồn") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(menuThemMo) },
                                modifier = Modifier.menuAnchor().fillMaxWidth().testTag("chon-nguon-tab-nang-cao-ags-free"),
                            )
                            ExposedDropdownMenu(menuThemMo, onDismissRequest = { menuThemMo = false }) {
                                chonDuoc.forEach {
                                    DropdownMenuItem(
                                        text = { Text(it.second) },
                                        onClick = {
                                            chonThem = it.first
                                            menuThemMo = false
                                        },
                                        modifier = Modifier.testTag("lua-nguon-tab-nang-cao-ags-free-${it.first}"),
                                    )
                                }
                            }
                        }
                        // Posts the chain extended by themTangChuoi; on success it clears the
                        // choice, which disables the button until something new is picked.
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
                    // Error line for the advanced tab, fed by load, remove and add failures.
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
 * The title is drawn after the bordered column in the Box, so it paints on top. The -8dp offset
 * lifts it onto the top border, and its black background covers the border line behind the text,
 * giving a notched outline.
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
 * Grey rows (xam) get a tinted background and dimmed text; all rows are cut to one line. The
 * padding comes after combinedClickable, so taps and long presses on the padded area count too.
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

// Compose state accessors for the gear sheet, the ordering helper that applies loaded
// settings to the state, and the loader that fetches the luat list from the host.

private fun MutableIntState.getTab(): Int = intValue

private fun MutableIntState.setTab(value: Int) {
    intValue = value
}

private fun MutableState<String>.getMau(): String = value

private fun MutableState<String>.setMau(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.getKhongHoa(): Boolean = value

private fun MutableState<Boolean>.setKhongHoa(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.getLaRegex(): Boolean = value

private fun MutableState<Boolean>.setLaRegex(value: Boolean) {
    this.value = value
}

/**
 * These accessors take a non-null MutableState<String>, so they do not fit the
 * MutableState<String?> used for dangSua by AgsFreeGearSheetluuLuat.
 */
private fun MutableState<String>.getDangSua(): String = value

private fun MutableState<String>.setDangSua(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.getHienForm(): Boolean = value

private fun MutableState<Boolean>.setHienForm(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.getLoi(): String = value

/**
 * Unlike the other accessors this one is internal, so it can be reached from elsewhere in the
 * module.
 */
internal fun MutableState<String>.setLoi(value: String) {
    this.value = value
}

private fun MutableState<List<AgsFreeLuat>>.getDs(): List<AgsFreeLuat> = value

private fun MutableState<List<AgsFreeLuat>>.setDs(value: List<AgsFreeLuat>) {
    this.value = value
}

private fun MutableState<List<String>>.getHeThong(): List<String> = value

private fun MutableState<List<String>>.setHeThong(value: List<String>) {
    this.value = value
}

private fun MutableState<List<AgsFreeTangItem>>.getThuTu(): List<AgsFreeTangItem> = value

private fun MutableState<List<AgsFreeTangItem>>.setThuTu(value: List<AgsFreeTangItem>) {
    this.value = value
}

private fun MutableState<List<AgsFreePlaylistOption>>.getPlaylists(): List<AgsFreePlaylistOption> =
    value

private fun MutableState<List<AgsFreePlaylistOption>>.setPlaylists(value: List<AgsFreePlaylistOption>) {
    this.value = value
}

private fun MutableState<Boolean>.getHoTroPlaylist(): Boolean = value

private fun MutableState<Boolean>.setHoTroPlaylist(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.getChonThem(): String = value

private fun MutableState<String>.setChonThem(value: String) {
    this.value = value
}

private fun MutableState<String>.getLoiTT(): String = value

private fun MutableState<String>.setLoiTT(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.getMenuThemMo(): Boolean = value

private fun MutableState<Boolean>.setMenuThemMo(value: Boolean) {
    this.value = value
}

/**
 * Writes the flag, the chain and the playlists first, then builds the options from the updated
 * states, so the choice check sees the new data. An empty incoming chain leaves the current chain
 * in place.
 */
private fun applyThuTu(
    hoTroPlaylist: MutableState<Boolean>,
    thuTu: MutableState<List<AgsFreeTangItem>>,
    playlists: MutableState<List<AgsFreePlaylistOption>>,
    chonThem: MutableState<String>,
    data: AgsFreeThuTuData,
) {
    hoTroPlaylist.setHoTroPlaylist(data.hoTroPlaylist)
    if (data.thuTu.isNotEmpty()) {
        thuTu.setThuTu(data.thuTu)
    }
    playlists.setPlaylists(data.playlists)
    val opts = AgsFreeParsers.tuyChonThem(
        thuTu.getThuTu(),
        hoTroPlaylist.getHoTroPlaylist(),
        playlists.getPlaylists(),
    )
    // Keep the current choice only if it is still offered; otherwise fall back to the first option.
    if (opts.none { it.first == chonThem.getChonThem() }) {
        // Falls back to the empty string when no option is offered at all.
        chonThem.setChonThem(opts.firstOrNull()?.first ?: "")
    }
}

/**
 * Debug mode returns before any network call, so seeded lists stay as they are.
 */
private suspend fun loadLuat(
    debugSeed: Boolean,
    client: HostClient,
    heThong: MutableState<List<String>>,
    ds: MutableState<List<AgsFreeLuat>>,
) {
    if (debugSeed) {
        return
    }
    // A failed GET becomes null, which is passed on to parseLuat instead of throwing.
    val raw = withContext(Dispatchers.IO) {
        runCatching { client.rawGet("api/ags-free/luat") }.getOrNull()
    }
    // parseLuat returns a pair of system rules and user rules, and both states are overwritten
    // even when raw was null.
    val (ht, list) = AgsFreeParsers.parseLuat(raw)
    heThong.setHeThong(ht)
    ds.setDs(list)
}

/** Lưu một rule (tạo mới, hoặc sửa nếu đã chọn để sửa), rồi nạp lại danh sách. */
private suspend fun AgsFreeGearSheetluuLuat(
    mau: MutableState<String>,
    khongHoa: MutableState<Boolean>,
    laRegex: MutableState<Boolean>,
    dangSua: MutableState<String?>,
    client: HostClient,
    hienForm: MutableState<Boolean>,
    loi: MutableState<String>,
    debug: Boolean,
    heThong: MutableState<List<String>>,
    ds: MutableState<List<AgsFreeLuat>>,
) {
    // Built from the current form state; the id key is added only in edit mode, and the same check
    // picks the endpoint.
    val body = JSONObject()
        .put("mau", mau.value)
        .put("khong_hoa_thuong", khongHoa.value)
        .put("la_regex", laRegex.value)
    dangSua.value?.let { body.put("id", it) }
    val path = if (dangSua.value == null) "api/ags-free/luat" else "api/ags-free/luat/sua"
    try {
        // The POST runs on the IO dispatcher; any exception, including one from the reload below,
        // is caught by the catch and shown as the error.
        val raw = withContext(Dispatchers.IO) { client.rawPost(path, body.toString()) }
        // Hiện cảnh báo nếu có, rồi reset form về trạng thái tạo mới.
        val canhBao = runCatching { JSONObject(raw).optString("canh_bao", "") }.getOrDefault("")
        // Resets the form to create mode before reloading, so a later open starts clean.
        hienForm.value = false
        mau.value = ""
        dangSua.value = null
        loi.value = canhBao
        // Rule thay đổi → nạp lại.
        loadLuat(debug, client, heThong, ds)
    } catch (e: Exception) {
        // Uses an empty message when the exception has none, which leaves the error line hidden.
        loi.value = e.message.orEmpty()
    }
}

/** Gọi host cho AGS FREE: luật xoay vòng, capabilities, chuỗi nguồn model của agent theo cuộc chat. */
internal object AgsFreeApi {
    /**
     * One playlist option as read from capabilities: its id and its display name.
     */
    data class Playlist(val id: String, val ten: String)

    /**
     * Returns only the second item of parseLuat, the user rules; nap takes the system list from
     * capabilities instead.
     */
    suspend fun danhSachLuat(client: HostClient): List<AgsFreeLuat> =
        AgsFreeParsers.parseLuat(withContext(Dispatchers.IO) { client.rawGet("api/ags-free/luat") }).second

    /**
     * The JSONObject constructor throws on a reply that is not JSON; the sheet's callers wrap this
     * call in runCatching.
     */
    suspend fun capabilities(client: HostClient): JSONObject = JSONObject(withContext(Dispatchers.IO) { client.rawGet("api/capabilities") })

    /** Chuỗi nguồn "free|paid|pl:<id>|<model>" của agent trong cuộc [convId]. */
    suspend fun docChuoiAgent(client: HostClient, convId: String): String =
        JSONObject(withContext(Dispatchers.IO) { client.rawGet("api/ags-free/chuoi?conv=$convId") }).optString("chuoi")

    /**
     * The reply is ignored; only a thrown error signals failure to the callers.
     */
    suspend fun suaChuoiAgent(client: HostClient, convId: String, chuoi: String) {
        withContext(Dispatchers.IO) { client.rawPost("api/ags-free/chuoi", JSONObject().put("conv", convId).put("chuoi", chuoi).toString()) }
    }

    /**
     * A missing array gives an empty list. Non-object items are skipped, and items whose id is
     * empty or missing are dropped. For example, [{"id":"p1","ten":"A"}, 5, {"ten":"B"}] gives
     * only Playlist("p1", "A").
     */
    fun docPlaylist(caps: JSONObject): List<Playlist> {
        val a = caps.optJSONArray("ags_free_playlists") ?: return emptyList()
        return (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { Playlist(it.optString("id"), it.optString("ten")) } }
            .filter { it.id.isNotEmpty() }
    }

    /**
     * Deletes by id only; the reply is ignored.
     */
    suspend fun xoaLuat(client: HostClient, id: String) {
        withContext(Dispatchers.IO) { client.rawPost("api/ags-free/luat/xoa", JSONObject().put("id", id).toString()) }
    }

    /** Tạo luật mới ([dangSua] null) hoặc sửa luật [dangSua]. */
    suspend fun luuLuat(client: HostClient, dangSua: String?, mau: String, khongHoa: Boolean, laRegex: Boolean) {
        // Same body shape and endpoint choice as AgsFreeGearSheetluuLuat, but without reading the
        // reply or resetting any form state.
        val body = JSONObject().put("mau", mau).put("khong_hoa_thuong", khongHoa).put("la_regex", laRegex)
        dangSua?.let { body.put("id", it) }
        withContext(Dispatchers.IO) { client.rawPost(if (dangSua == null) "api/ags-free/luat" else "api/ags-free/luat/sua", body.toString()) }
    }
}

/** Việc AGS FREE của cuộc chat ("bat", "tat", "lui", "xoay") gửi host; chip mới lấy từ trả lời, lỗi thành câu báo. */
internal suspend fun chatScreenAgsFreeGoi(
    debugAgsFree: Boolean, conversation: AGSConversation, scope: CoroutineScope, agsFree: MutableState<AgsFreeChip>,
    ctx: Context, session: AGSSession, target: ConvTarget, agsFreeHint: MutableState<String>, agsFreeHintTok: MutableState<Int>,
    viec: String,
): String? {
    // Debug mode changes only the local chip: it is on for every action except "tat" and always
    // has coChip set. No hint is shown and null is returned.
    if (debugAgsFree) {
        agsFree.value = agsFree.value.copy(bat = viec != "tat", coChip = true)
        return null
    }
    // Sends the conversation id as a string together with the action name.
    val body = JSONObject().put("conv", conversation.id.toString()).put("viec", viec).toString()
    // On failure the message is returned straight out of the function (a non-local return from the
    // inline getOrElse), so the chip and hint keep their old values.
    val raw = runCatching { withContext(Dispatchers.IO) { HostClient(ctx, session, target).rawPost("api/ags-free/goi", body) } }
        .getOrElse { return it.message ?: "Không gọi được AGS FREE" }
    // The chip is replaced entirely by what parses from the reply.
    agsFree.value = AgsFreeChip.parseRaw(raw)
    // A missing key or a reply that is not JSON gives "", which clears the hint at once below.
    val bao = runCatching { JSONObject(raw).optString("thong_bao") }.getOrDefault("")
    // The hint shows for a few seconds; the token lets a newer hint cancel the older one's timer.
    agsFreeHint.value = bao
    // Each call bumps the token, and a timer clears the hint only if no later call has bumped it.
    // For example, call A gets token 5 and call B a second later gets 6; A's timer fires at 4
    // seconds, sees 6, and leaves B's hint showing.
    val tok = ++agsFreeHintTok.value
    if (bao.isNotEmpty()) scope.launch { delay(4000); if (agsFreeHintTok.value == tok) agsFreeHint.value = "" }
    // Returns null when there is no message, otherwise the message text.
    return bao.ifEmpty { null }
}
