/*
 * Shows a full-height black bottom sheet with two tabs: a history of day-quota changes and a fixed
 * renewal explanation. LedgerSheet keeps its state in remembered Compose variables and fills them
 * through a local suspend load(), which runs on first composition and again on pull-to-refresh; in
 * mock mode it uses fixed sample values instead of AccountApi.ledger. The history tab picks a
 * loading, error, empty or list view from that state. The list can fetch older pages by passing
 * the oldest held item's createdTs as beforeTs, and it appends only entries whose id it does not
 * already hold.
 */
package com.selvalio.ags.ui.personal

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.auth.AccountApi
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.DarkDialogBars
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ── Hạn mức sử dụng sheet ──
//
// Ledger of this account's day history. 2 tabs — "Lịch sử" (preceded by
// "Còn lại" + "Chu kỳ" when known) and "Gia hạn".

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LedgerSheet(session: AGSSession, initialTab: Int, mockMode: Boolean = false, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tab 0 is the history list and tab 1 is the renewal text, matching the index order of the
    // segmented buttons below.
    var tab by remember { mutableStateOf(initialTab) }
    var items by remember { mutableStateOf<List<AccountApi.LedgerItem>>(emptyList()) }
    var daysLeft by remember { mutableStateOf<Int?>(null) }
    var days by remember { mutableStateOf<Int?>(null) }
    // Starts as true so the spinner shows until the first load() finishes, not a brief empty-state
    // flash.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Runs from both the initial effect and pull-to-refresh, and resets loading and err each time.
    // On failure the previous items, daysLeft and days are kept, so a failed refresh with rows
    // already loaded still shows the list.
    suspend fun load() {
        loading = true
        err = null
        // Mock mode returns before the network call with daysLeft 37, days 30 and one sample item,
        // so the summary and a single row render offline.
        if (mockMode) {
            daysLeft = 37; days = 30
            items = listOf(AccountApi.LedgerItem(1, 7, "Tặng cộng đồng (mock)", "Ý kiến mẫu",
                30, 37, 1729900800L))
            loading = false; return
        }
        // Any exception from the ledger call is caught here, and its message becomes err, which
        // may be null.
        runCatching { AccountApi.ledger(context, session) }
            .onSuccess { items = it.items; daysLeft = it.daysLeft; days = it.days }
            .onFailure { err = it.message }
        loading = false
    }

    // Keyed on Unit, so this fires once per time the sheet enters composition; switching tabs does
    // not reload.
    LaunchedEffect(Unit) { load() }

    // Skipping the partial state makes the sheet open fully expanded and collapse straight to
    // dismissed.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Black,
    ) {
        DarkDialogBars(0xFF000000.toInt())
        Column(Modifier.fillMaxSize()) {
            // Centered title above the segmented control.
            Box(
                modifier = Modifier.fillMaxWidth().height(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("Hạn mức sử dụng", color = Color.White, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold)
            }

            // The index i becomes the tab value. itemShape(i, 2) gives the first and last of the
            // two segments their rounded outer ends.
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                listOf("Lịch sử", "Gia hạn").forEachIndexed { i, s ->
                    SegmentedButton(
                        selected = tab == i,
                        onClick = { tab = i },
                        shape = SegmentedButtonDefaults.itemShape(i, 2),
                    ) { Text(s) }
                }
            }

            // The renewal tab needs no loaded data, so it renders even while a load is in
            // progress.
            if (tab == 1) {
                // ── Gia hạn tab ──
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                    GroupSection { GhiChuInfoRows() }
                    GroupSection { PriceFooterRow() }
                }
                // Leaves the Column lambda early so the pull-to-refresh box and history views are
                // not composed at all on this tab.
                return@Column
            }

            PullToRefreshBox(
                isRefreshing = false,
                onRefresh = { scope.launch { load() } },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Order matters: loading wins over everything, and an error shows only when no
                // items are held. A load-more failure sets err but leaves the list on screen,
                // because items is non-empty.
                when {
                    loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            Text("Đang tải…", color = secondary)
                        }
                    }
                    // The non-null assertion holds because the branch condition has just checked
                    // err != null.
                    err != null && items.isEmpty() ->
                        Empty("Không tải được", err!!, Icons.Default.EventBusy)
                    items.isEmpty() -> Empty("Chưa có giao dịch nào",
                        "Chỉ ghi từ khi tính năng ra mắt.", Icons.Default.CalendarMonth)
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The summary group appears only when daysLeft is known. The cycle row
                        // sits inside it, so a known days value without daysLeft is not shown.
                        item {
                            daysLeft?.let { left ->
                                GroupSection {
                                    // If daysCaption returns null, the plain count is shown
                                    // instead, e.g. left = 37 gives "37 ngày".
                                    LabeledRow("Còn lại",
                                        AGSSession.daysCaption(left, null, false) ?: "$left ngày")
                                    days?.let {
                                        RowDivider()
                                        LabeledRow("Chu kỳ", "$it ngày")
                                    }
                                }
                            }
                        }
                        item {
                            GroupSection {
                                items.forEachIndexed { i, e ->
                                    if (i > 0) RowDivider()
                                    LedgerRow(e)
                                }
                                // The load-more row appears only once at least 50 entries are
                                // held. Because items only grows, it stays visible after every
                                // later page.
                                if (items.size >= 50) {
                                    RowDivider()
                                    Box(Modifier.fillMaxWidth().height(44.dp)
                                        .clickable(enabled = !loadingMore) {
                                            // The cursor is the oldest item held. Its createdTs is
                                            // passed as `beforeTs` to fetch the next older page.
                                            val cursor = items.lastOrNull() ?: return@clickable
                                            // Set before launching so the clickable is disabled at
                                            // once, which prevents a second concurrent request for
                                            // the same cursor.
                                            loadingMore = true
                                            scope.launch {
                                                runCatching {
                                                    AccountApi.ledger(context, session,
                                                        beforeTs = cursor.createdTs)
                                                }.onSuccess { page ->
                                                    val fresh = page.items.filter { n ->
                                                        items.none { it.id == n.id }
                                                    }
                                                    items = items + fresh
                                                }.onFailure { err = it.message }
                                                // Cleared after both success and failure, which
                                                // re-enables the row and swaps the spinner back to
                                                // the label.
                                                loadingMore = false
                                            }
                                        }, contentAlignment = Alignment.CenterStart) {
                                        if (loadingMore) CircularProgressIndicator(
                                            modifier = Modifier.padding(start = 16.dp).size(20.dp),
                                            strokeWidth = 2.dp
                                        )
                                        else Text("Tải thêm", color = AgsColors.blue,
                                            fontSize = 17.sp,
                                            modifier = Modifier.padding(start = 16.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-size centered placeholder shared by the error and no-transactions states, with an icon, a
 * bold title and a secondary description.
 */
@Composable
private fun Empty(title: String, desc: String, icon: ImageVector) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(48.dp), secondary)
            Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(desc, color = secondary, fontSize = 15.sp)
        }
    }
}

@Composable
private fun LedgerRow(e: AccountApi.LedgerItem) {
    // Remembered so each row builds its formatter once instead of on every recomposition. It
    // formats in the device's default time zone.
    val fmt = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("vi")) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // A plus is added only for zero or positive deltas, because negative numbers already
            // print their own minus. For example, 5 gives "+5 ngày" in green and -3 gives "-3
            // ngày" in red.
            Text("${if (e.delta >= 0) "+" else ""}${e.delta} ngày",
                color = if (e.delta >= 0) AgsColors.green else AgsColors.red,
                fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Box(Modifier.weight(1f))
            // createdTs is in seconds, so it is multiplied by 1000 to get the milliseconds that
            // Date expects.
            Text(fmt.format(Date(e.createdTs * 1000)),
                color = secondary, fontSize = 12.sp)
        }
        // The reason and note lines are each omitted when their field is null, so rows vary in
        // height.
        e.lyDo?.let { Text(it, color = Color.White, fontSize = 17.sp) }
        e.ghiChu?.let { Text(it, color = secondary, fontSize = 15.sp) }
        // The before → after line shows only when both values are present, so a half-known
        // transition is never printed.
        if (e.before != null && e.after != null) {
            Text("${e.before} → ${e.after} ngày", color = secondary, fontSize = 12.sp)
        }
    }
}

/** Tab "Gia hạn": số ngày là gì. */
@Composable
private fun GhiChuInfoRows() {
    Text("Số ngày còn được dùng AGS. Về 0 ngày là khóa. Gia hạn bằng cách cộng thêm ngày vào tài khoản.",
        Modifier.padding(16.dp), color = Color.White, fontSize = 17.sp)
}

/** Tab "Gia hạn": cách được tặng thêm ngày (miễn phí). */
@Composable
private fun PriceFooterRow() {
    // Renders the intro text, then one bullet line per GIA_HAN_BULLETS entry in list order, then a
    // secondary-colored closing note.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Cô Hạnh chưa có kế hoạch thu phí phần mềm. Anh chị có thể tăng hạn mức ngày hoàn toàn miễn phí bằng cách tham gia các hoạt động cộng đồng như:",
            color = Color.White, fontSize = 17.sp)
        GIA_HAN_BULLETS.forEach { Text("•  $it", color = Color.White, fontSize = 17.sp) }
        Text("(Lưu ý, AGS không tiết lộ \"công thức tặng ngày\" cho các hoạt động này để tránh tình trạng lạm dụng chính sách)",
            color = secondary, fontSize = 17.sp)
    }
}

/**
 * Public top-level list, so the bullets are also reachable outside this file. Each string is
 * prefixed with a bullet in PriceFooterRow.
 */
val GIA_HAN_BULLETS = listOf(
    "Trao đổi, chia sẻ kiến thức kinh nghiệm trong nhóm zalo",
    "Review sản phẩm, khoá học, thành quả đạt được với AGS một cách công tâm và chân thành",
    "Luôn có ý thức bảo vệ sức khoẻ thể chất và tinh thần cho chính bản thân mình",
    "Tích cực phát biểu, đặt câu hỏi trong offline, livestream",
    "Và các hoạt động cộng đồng khác nữa",
)
