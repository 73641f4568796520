/*
 * Shows AGSMem extraction results in Compose in two places: a one-line strip driven by the shared
 * AgsmemKQTop state, and a modal bottom sheet that lists the extraction runs for one chat. The
 * strip reads AgsmemKQTop.kq and shownAt, polls TopStripLogic.expired, and closes itself only
 * while the same result is still current. The sheet calls agsmemKQSheetFetch, which runs on
 * Dispatchers.IO and turns every failure into a Result whose message is either "forbidden" or a
 * classified text. Pages are folded into the sheet's remembered state by applyPage, and each run
 * is drawn by LanCard. Later pages use the id of the last loaded run as the truoc cursor. Debug
 * builds can return fakePage instead of calling the host.
 */
package com.selvalio.ags.agsmem

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.R
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val GreenOk = Color(0xFF178C45)
private val OrangeErr = Color(0xFFCC6B0D)
private val SheetBg = Color(0xFF1C1C1E)
private val CardBg = Color(0xFF2C2C2E)
private val RowBg = Color(0xFF3A3A3C)
private val TextPri = Color(0xFFF2F2F7)
private val TextSec = Color(0xFF8E8E93)
/**
 * Internal rather than private, so code elsewhere in the module can use the same accent colour;
 * the other colours here are file-private.
 */
internal val Accent = Color(0xFF0A84FF)

/**
 * Draws nothing when AgsmemKQTop.kq is null. The background colour follows kq.ok. The left part
 * opens the result through AgsmemKQTop.xem(), and the 44 dp box on the right closes it.
 */
@Composable
fun AgsmemKQTopStrip() {
    val kq = AgsmemKQTop.kq ?: return
    val shownAt = AgsmemKQTop.shownAt
    val bg = if (kq.ok) GreenOk else OrangeErr

    // Keyed on both the result id and shownAt, so a new result or a new show time cancels this
    // loop and starts a fresh one. A null shownAt means the strip never closes by itself.
    LaunchedEffect(kq.id, shownAt) {
        val at = shownAt ?: return@LaunchedEffect
        // Polls every 500 ms instead of computing one delay, so the exit time is decided only by
        // TopStripLogic.expired against the wall clock.
        while (!TopStripLogic.expired(at, System.currentTimeMillis())) {
            delay(500)
        }
        // Re-reads the shared state after the wait, so that a newer result that replaced this one
        // during the delay is not closed by the older loop.
        val cur = AgsmemKQTop.kq
        if (cur?.id == kq.id) {
            AgsmemKQTop.close()
        }
    }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(bg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this clickable area all the width the fixed-size close box does not
        // use. Inside it, the banner text also takes weight(1f) and is cut with an ellipsis, so
        // the "[xem]" label stays visible.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .clickable { AgsmemKQTop.xem() }
                    .padding(start = 16.dp, end = 2.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.agsmem_nao_mam),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = AgsmemKQLogic.bannerText(kq),
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Color.White,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                "[xem]",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White.copy(alpha = 0.9f),
                maxLines = 1,
                softWrap = false,
            )
        }
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .clickable { AgsmemKQTop.close() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Đóng",
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Sheet chi tiết các lần chắt: GET api/agsmem/ket-qua theo kênh hiện tại (conv);
 * 401/403 → chỉ chủ máy được xem.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgsmemKQSheet(
    session: AGSSession,
    target: ConvTarget,
    conv: Int,
    focusId: String?,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // All sheet state is remembered per composition, so closing and reopening the sheet starts a
    // new load.
    var lans by remember { mutableStateOf<List<AgsmemKQLan>>(emptyList()) }
    var agent by remember { mutableStateOf("") }
    var tieuDe by remember { mutableStateOf("") }
    // conNua comes from the most recent page only, and it decides whether the "Đọc thêm" button
    // appears.
    var conNua by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    // fail covers only the first page; errors while loading more pages go to moreFail, so an
    // already loaded list is never replaced by an error screen.
    var fail by remember { mutableStateOf<AgsmemKQLogic.LoadFail?>(null) }
    var moreLoading by remember { mutableStateOf(false) }
    var moreFail by remember { mutableStateOf<String?>(null) }
    // Holds the keys of expanded records, in the form "lanId/recordId". The run id is part of the
    // key, so equal record ids in different runs expand separately.
    var open by remember { mutableStateOf(setOf<String>()) }

    // Each page overwrites agent, tieuDe and conNua. With append set, the new runs are combined
    // with the existing ones through AgsmemKQLogic.merge; without it, the list is replaced.
    fun applyPage(p: AgsmemKQPage, append: Boolean) {
        agent = p.agent
        tieuDe = p.tieuDe
        conNua = p.conNua
        lans = if (append) AgsmemKQLogic.merge(lans, p.lan) else p.lan
    }

    // The load reruns when the chat or the target's cacheKey changes. lans is cleared here, so
    // the previous chat's list is never shown or paged under the new chat.
    LaunchedEffect(conv, target.cacheKey) {
        loading = true
        fail = null
        lans = emptyList()
        // truoc = null asks for the first page. The call returns a Result and does not throw, so
        // loading is always reset afterwards.
        val r = agsmemKQSheetFetch(ctx, conv, session, target, truoc = null)
        // The text "forbidden" is the marker that agsmemKQSheetFetch puts on 401/403 failures. Any
        // other message, or the fallback "lỗi" when there is none, becomes an Other failure that
        // can be retried.
        r.onSuccess {
            applyPage(it, append = false)
            fail = null
        }.onFailure { e ->
            fail =
                if (e.message == "forbidden") {
                    AgsmemKQLogic.LoadFail.Forbidden
                } else {
                    AgsmemKQLogic.LoadFail.Other(e.message ?: "lỗi")
                }
        }
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SheetBg,
        contentColor = TextPri,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(SheetBg)
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "AGSMem — kết quả chắt",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextPri,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onDismiss) { Text("Đóng", color = Accent) }
            }
            when {
                // The order of these branches matters. The spinner shows only while loading with
                // nothing to display, an error shows only when the list is empty, and a non-empty
                // list is always drawn even if a later load is running.
                loading && lans.isEmpty() -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                lans.isEmpty() && fail != null -> {
                    Column(
                        Modifier.fillMaxWidth().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        when (val f = fail) {
                            // Forbidden has no retry button, because repeating the same request
                            // with the same session would meet the same refusal.
                            AgsmemKQLogic.LoadFail.Forbidden -> {
                                Text("Chỉ chủ máy được xem", fontWeight = FontWeight.Bold, color = TextPri)
                                Text("Máy chủ từ chối (401/403).", fontSize = 13.sp, color = TextSec)
                            }
                            is AgsmemKQLogic.LoadFail.Other -> {
                                Text("Không tải được: ${f.msg}", fontSize = 14.sp, color = TextPri)
                                // Repeats the first-page load and the failure mapping used by the
                                // LaunchedEffect. Setting loading while lans is still empty brings
                                // back the spinner branch until the request ends.
                                Button(onClick = {
                                    scope.launch {
                                        loading = true
                                        fail = null
                                        agsmemKQSheetFetch(ctx, conv, session, target, null).onSuccess {
                                            applyPage(it, append = false)
                                            fail = null
                                        }.onFailure { e2 ->
                                            fail =
                                                if (e2.message == "forbidden") {
                                                    AgsmemKQLogic.LoadFail.Forbidden
                                                } else {
                                                    AgsmemKQLogic.LoadFail.Other(e2.message ?: "lỗi")
                                                }
                                        }
                                        loading = false
                                    }
                                }) { Text("Thử lại") }
                            }
                            // The branch condition already guarantees fail is non-null; this case
                            // only makes the when exhaustive.
                            null -> Unit
                        }
                    }
                }
                // Reached when the load succeeded but the server returned no runs.
                lans.isEmpty() -> Text(
                    "Chưa có lần chắt nào cho cuộc chat này.",
                    color = TextSec,
                    modifier = Modifier.padding(16.dp),
                )
                else -> {
                    // The sheet body scrolls as one column, so every loaded run is composed at
                    // once rather than lazily.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The "Cũ hơn…" header goes in before index 1, which sets the first run
                        // apart from all the runs after it, including those appended by paging.
                        lans.forEachIndexed { i, l ->
                            if (i == 1) {
                                Text(
                                    "Cũ hơn…",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = TextSec,
                                )
                            }
                            // focus is true only for the run whose id equals focusId, which gives
                            // that card an accent border. Every card shares the same open set and
                            // toggle callback.
                            LanCard(
                                l = l,
                                agent = agent,
                                tieuDe = tieuDe,
                                focus = focusId == l.id,
                                open = open,
                                onToggle = { key ->
                                    open = if (key in open) open - key else open + key
                                },
                            )
                        }
                        when {
                            // A paging error takes precedence over conNua, so the retry button
                            // replaces "Đọc thêm" until a later request succeeds and clears
                            // moreFail.
                            moreFail != null -> {
                                Text(
                                    "Không tải được: $moreFail",
                                    fontSize = 12.sp,
                                    color = Color.Red,
                                )
                                TextButton(onClick = {
                                    scope.launch {
                                        // The cursor is the id of the last run currently loaded;
                                        // with no runs there is no cursor, so the click does
                                        // nothing.
                                        val truoc = lans.lastOrNull()?.id ?: return@launch
                                        moreLoading = true
                                        moreFail = null
                                        // On failure the loaded runs stay as they are and only
                                        // moreFail is set, so the list keeps showing what was
                                        // already fetched.
                                        agsmemKQSheetFetch(ctx, conv, session, target, truoc).onSuccess { p ->
                                            applyPage(p, append = true)
                                        }.onFailure { e2 ->
                                            moreFail = e2.message ?: "lỗi"
                                        }
                                        moreLoading = false
                                    }
                                }) { Text("Thử lại") }
                            }
                            // This branch appears only when the last page set conNua. The button
                            // is disabled while a request is in flight, which stops two pages from
                            // loading with the same cursor.
                            conNua -> {
                                TextButton(
                                    onClick = {
                                        scope.launch {
                                            val truoc = lans.lastOrNull()?.id ?: return@launch
                                            moreLoading = true
                                            moreFail = null
                                            agsmemKQSheetFetch(ctx, conv, session, target, truoc).onSuccess { p ->
                                                applyPage(p, append = true)
                                            }.onFailure { e2 ->
                                                moreFail = e2.message ?: "lỗi"
                                            }
                                            moreLoading = false
                                        }
                                    },
                                    enabled = !moreLoading,
                                ) {
                                    // While loading, the small spinner takes the place of the
                                    // label inside the same button.
                                    if (moreLoading) {
                                        CircularProgressIndicator(Modifier.size(16.dp))
                                    } else {
                                        Text("Đọc thêm", color = Accent)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}

// Lỗi 401/403 trả về dưới dạng Exception("forbidden"), còn lại mang thông điệp đã phân loại.
private suspend fun agsmemKQSheetFetch(
    ctx: Context,
    conv: Int,
    session: AGSSession,
    target: ConvTarget,
    truoc: String?,
): Result<AgsmemKQPage> =
    withContext(Dispatchers.IO) {
        // The seeding shortcut exists only in debug builds, and only when ctx is an Activity whose
        // intent has the boolean extra set. Any other Context skips it and performs the real
        // request.
        if (BuildConfig.DEBUG) {
            val act = ctx as? Activity
            if (act?.intent?.getBooleanExtra("ags.debug.seedAgsmemKQSheet", false) == true) {
                return@withContext Result.success(fakePage(truoc))
            }
        }
        // Every request asks for at most 10 runs through gioi_han. truoc is URL-encoded and added
        // only when it is non-empty, so an empty cursor also fetches the first page.
        val qs =
            buildString {
                append("api/agsmem/ket-qua?conv=").append(conv).append("&gioi_han=10")
                if (!truoc.isNullOrEmpty()) {
                    append("&truoc=").append(URLEncoder.encode(truoc, "UTF-8"))
                }
            }
        try {
            val raw = HostClient(ctx, session, target).rawGet(qs)
            // A null parse result throws through error(...), so it reaches the same catch block
            // and classification as a network failure.
            val page = AgsmemKQLogic.parsePage(raw) ?: error("Phản hồi của máy không đọc được.")
            Result.success(page)
        } catch (t: Throwable) {
            // Takes a standalone 401 or 403 from the exception text. For example, "HTTP 403" gives
            // 403, while "4031" gives no match because of the word boundaries, and code stays
            // null.
            val code = Regex("\\b(401|403)\\b").find(t.message ?: "")?.value?.toIntOrNull()
            val msg =
                when (val f = AgsmemKQLogic.classify(code, t.message)) {
                    AgsmemKQLogic.LoadFail.Forbidden -> "forbidden"
                    is AgsmemKQLogic.LoadFail.Other -> f.msg
                }
            // The message is the only thing the sheet inspects. Forbidden becomes the exact text
            // "forbidden", and every other failure carries the text chosen by
            // AgsmemKQLogic.classify.
            Result.failure(Exception(msg))
        }
    }

/**
 * Draws one run: a status bar, a title, an optional method line and an optional error line. Below
 * those come its records grouped by duong, each with a summary that can be folded.
 */
@Composable
private fun LanCard(
    l: AgsmemKQLan,
    agent: String,
    tieuDe: String,
    focus: Boolean,
    open: Set<String>,
    onToggle: (String) -> Unit,
) {
    // A run counts as failed only when loi is present; its record list is drawn independently of
    // that flag.
    val bad = l.loi != null
    // Grouping happens first and capping second, so any limit applies to the groups that are
    // already built and not to the raw record order.
    val groups = AgsmemKQLogic.capGroups(AgsmemKQLogic.groupByDuong(l.banGhi))
    // The focus border is drawn before the 12 dp inner padding, so the border surrounds the card
    // content instead of sitting inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(CardBg)
            .then(if (focus) Modifier.border(2.dp, Accent, RoundedCornerShape(10.dp)).padding(0.dp) else Modifier)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // A fixed 48 dp bar, whose colour depends on whether loi is set, marks failure or
            // success at the card's left edge.
            Box(
                Modifier
                    .width(4.dp)
                    .height(48.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (bad) Color(0xFFFF453A) else Color(0xFF30D158)),
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    AgsmemKQLogic.lanTitle(l, agent, tieuDe),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextPri,
                )
                // The method line is left out when cachNhan is empty, and the same applies to the
                // error line when loi is null.
                if (l.cachNhan.isNotEmpty()) {
                    Text("Cách chắt: ${l.cachNhan}", color = TextSec, fontSize = 12.sp)
                }
                if (l.loi != null) {
                    Text(
                        "Lỗi: ${l.loi}",
                        color = Color(0xFFFF453A),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                groups.forEach { nhanh ->
                    Text(
                        "Nhánh ${nhanh.duong}",
                        color = Accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    // key joins the run id and the record id, the same form onToggle stores in the
                    // sheet's open set.
                    nhanh.items.forEach { ghi ->
                        val key = "${l.id}/${ghi.id}"
                        // Only summaries that AgsmemKQLogic.needsFold marks are limited to 6
                        // lines. Other summaries always show in full and get no toggle button.
                        val needsFold = AgsmemKQLogic.needsFold(ghi.tomLuoc)
                        val showAll = key in open
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(RowBg)
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                "@${ghi.id}",
                                color = TextSec,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                // A blank summary shows a placeholder text, so the row never
                                // renders empty.
                                Text(
                                    ghi.tomLuoc.ifBlank { "(không có tóm lược)" },
                                    color = TextPri,
                                    fontSize = 13.sp,
                                    maxLines = if (needsFold && !showAll) 6 else Int.MAX_VALUE,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                if (needsFold) {
                                    TextButton(onClick = { onToggle(key) }) {
                                        Text(if (showAll) "Thu gọn" else "Xem thêm", color = Accent, fontSize = 12.sp)
                                    }
                                }
                            }
                        }
                    }
                }
                // capBanGhi works from the total record count. When part of the run is hidden, a
                // note gives how many are hidden (an) and how many are shown (hien).
                val (hien, an) = AgsmemKQLogic.capBanGhi(l.banGhi.size)
                if (an > 0) {
                    Text(
                        "… còn $an bản ghi (chỉ hiện $hien bản ghi đầu của lần này)",
                        color = TextSec,
                        fontSize = 12.sp,
                    )
                }
                // The "no new records" line appears only for a run with no groups that did not
                // fail, so a failed empty run shows just its error.
                if (groups.isEmpty() && !bad) {
                    Text("Lần này không có bản ghi mới.", color = TextSec, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Returns fixed sample data for the debug intent flag. Any non-null truoc gets a final page with
 * one older run and conNua set to false, which ends paging after one "Đọc thêm".
 */
fun fakePage(truoc: String?): AgsmemKQPage {
    if (truoc != null) {
        return AgsmemKQPage(
            lan =
                listOf(
                    AgsmemKQLan(
                        id = "kq-27",
                        at = 1_761_930_000L,
                        soLuot = 3,
                        soBanGhi = 1,
                        agent = "claude",
                        tieuDe = "Lead điều phối",
                        loi = null,
                        cachNhan = "tự chạy",
                        banGhi =
                            listOf(
                                AgsmemKQBanGhi(
                                    "850",
                                    "t0",
                                    "Tri thức -> Quy tắc",
                                    "Trang 2 — lần cũ hơn, bản ghi 850",
                                ),
                            ),
                    ),
                ),
            conNua = false,
            agent = "claude",
            tieuDe = "Lead điều phối",
        )
    }
    // Eight lines joined by newlines, which is more than the six lines a folded summary shows.
    val longTxt = (1..8).joinToString("\n") { "Dòng $it: đoạn tóm lược dài có tiếng Việt." }
    return AgsmemKQPage(
        lan =
            listOf(
                AgsmemKQLan(
                    id = "kq-30",
                    at = 1_761_960_000L,
                    soLuot = 4,
                    soBanGhi = 4,
                    agent = "claude",
                    tieuDe = "Lead điều phối",
                    loi = null,
                    cachNhan = "tự chạy",
                    banGhi =
                        listOf(
                            AgsmemKQBanGhi(
                                "901",
                                "t1",
                                "Dự án -> AGS -> iPhone",
                                "Đã thêm màn chi tiết chắt AGSMem trên iPhone: danh sách lần chắt, nhóm theo nhánh, đọc thêm.",
                            ),
                            AgsmemKQBanGhi(
                                "902",
                                "t2",
                                "Dự án -> AGS -> iPhone",
                                "Banner [Xem] cuộn tới đúng lần.",
                            ),
                            AgsmemKQBanGhi(
                                "903",
                                "t3",
                                "Dự án -> AGS -> Web",
                                longTxt,
                            ),
                            AgsmemKQBanGhi("904", "t4", "", "Bản ghi không có đường — dùng topic_id làm tên nhóm"),
                        ),
                ),
                AgsmemKQLan(
                    id = "kq-29",
                    at = 1_761_950_000L,
                    soLuot = 2,
                    soBanGhi = 0,
                    agent = "claude",
                    tieuDe = "Lead điều phối",
                    cachNhan = "nhắc",
                    loi = "hết hạn đợt 2 (engines_tried: [claude, codex])",
                    banGhi = emptyList(),
                ),
            ),
        conNua = true,
        agent = "claude",
        tieuDe = "Lead điều phối",
    )
}
