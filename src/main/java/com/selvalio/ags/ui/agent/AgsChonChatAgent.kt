package com.selvalio.ags.ui.agent

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.ui.diag.AppToast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Agent phụ trách: MỘT cuộc chat cụ thể — "máy + số cuộc", có thể ở máy khác.
// Gán được lưu vào SharedPreferences dưới khoá truyền vào nap().
class AgsChonChatAgent(private val ctx: Context) {

    enum class Trang { ChuaChon, DangKiem, Chay, Dung, Offline }

    var gan: AgsvAgentConv? by mutableStateOf(null)
        private set
    var trang: Trang by mutableStateOf(Trang.ChuaChon)
        private set

    private var khoaLuu = ""

    fun nap(khoa: String) {
        khoaLuu = khoa
        val sp = ctx.getSharedPreferences("ags_chon_chat_agent", 0)
        // Unparseable JSON or a missing "may" or "conv" gives null, which is treated like no
        // assignment.
        gan = sp.getString(khoa, null)?.let { runCatching {
            val o = JSONObject(it)
            AgsvAgentConv(o.getString("may"), o.getInt("conv"),
                o.optString("title"), o.optString("agent_id"))
        }.getOrNull() }
        // A loaded assignment stays unconfirmed until kiem runs.
        trang = if (gan == null) Trang.ChuaChon else Trang.DangKiem
    }

    private fun ghi(g: AgsvAgentConv?) {
        gan = g
        val sp = ctx.getSharedPreferences("ags_chon_chat_agent", 0).edit()
        // A null assignment deletes the stored entry instead of writing one.
        if (g == null) sp.remove(khoaLuu)
        else sp.putString(khoaLuu, JSONObject().put("may", g.may).put("conv", g.conv)
            .put("title", g.title).put("agent_id", g.agentId).toString())
        sp.apply()
    }

    /** Gán trực tiếp, không kiểm máy/cuộc chat. */
    fun ganLab(g: AgsvAgentConv?) { ghi(g); trang = if (g == null) Trang.ChuaChon else Trang.Chay }

    /** Kiểm tươi: máy tồn tại + online · conv CÒN CHẠY. */
    suspend fun kiem(session: AGSSession) {
        val g = gan ?: run { trang = Trang.ChuaChon; return }
        if (Fake != null) { trang = Trang.Chay; return }
        // Any request, status or parse failure yields an empty list, so the machine then counts as
        // offline.
        val online = withContext(Dispatchers.IO) { runCatching {
            session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { r ->
                if (!r.isSuccessful) emptyList() else parseDevices(r.body?.string() ?: "")
            } }.getOrDefault(emptyList())
        }.any { it.id == g.may && it.online }
        if (!online) { trang = Trang.Offline; return }
        // A failed running-list call counts as not running, so the state becomes Dung rather than
        // an error.
        val chay = withContext(Dispatchers.IO) { runCatching {
            HostClient(ctx, session, ConvTarget.Cloud(g.may)).runningList().any { it.id == g.conv }
        }.getOrDefault(false) }
        trang = if (chay) Trang.Chay else Trang.Dung
        // A stopped agent releases the processing lock; xong shows the toast only if the lock was
        // held.
        if (!chay) xong("Agent đã dừng")
    }

    /**
     * Gửi 1 tin cho agent phụ trách. Lỗi → ném Exception kèm LÝ DO.
     * Kiểm tươi TRƯỚC khi inject: máy còn online, conv còn chạy.
     */
    suspend fun gui(text: String, session: AGSSession) {
        val g = gan ?: throw Exception(Loi.ChuaChon.chu)
        // With Fake set, no device or running check happens and the text goes to Fake.
        Fake?.let { it(g.may, g.conv, text); trang = Trang.Chay; return }
        val online = withContext(Dispatchers.IO) { runCatching {
            session.http.get(AGSAuthConfig.endpoint(ctx, "api/app/devices")).use { r ->
                if (!r.isSuccessful) emptyList() else parseDevices(r.body?.string() ?: "") }
        }.getOrDefault(emptyList()) }.any { it.id == g.may && it.online }
        if (!online) { trang = Trang.Offline; throw Exception(Loi.Offline.chu) }
        val chay = withContext(Dispatchers.IO) { runCatching {
            HostClient(ctx, session, ConvTarget.Cloud(g.may)).runningList().any { it.id == g.conv }
        }.getOrDefault(false) }
        if (!chay) { trang = Trang.Dung; throw Exception(Loi.KhongChay.chu) }
        try {
            withContext(Dispatchers.IO) { HostClient(ctx, session, ConvTarget.Cloud(g.may))
                .inject(g.conv, text) }
        } catch (e: HostClient.HostException) {
            // A 404 from inject means the conversation was deleted. This exception leaves
            // directly; the next catch does not see it.
            if (e.code == 404) throw Exception(Loi.DaXoa.chu)
            throw Exception(Loi.ChuaChon.khac(e.message ?: e.javaClass.simpleName))
        } catch (e: Exception) { throw Exception(Loi.ChuaChon.khac(e.message ?: e.javaClass.simpleName)) }
        trang = Trang.Chay
    }

    /** Đang xử lý quá HAN_AN_TOAN_MS. */
    val quaHan: Boolean get() = dangXuLy && System.currentTimeMillis() - tuLuc > HAN_AN_TOAN_MS

    /**
     * Chọn/thay cuộc chat: chưa chạy thì MỞ NÓ. Đã chạy → dùng luôn.
     * Gán rồi + có câu giới thiệu → gửi NGAY.
     */
    suspend fun chon(machineID: String, convId: Int, title: String, agentId: String,
                     dangChay: Boolean, gioiThieu: String, session: AGSSession) {
        Fake?.let {
            val g = AgsvAgentConv(machineID, convId, title.ifEmpty { "#$convId" }, agentId)
            ghi(g); trang = Trang.Chay
            if (gioiThieu.isNotEmpty()) gui(gioiThieu, session)
            return
        }
        val t = ConvTarget.Cloud(machineID)
        // Failing to start aborts before the stored assignment changes.
        if (!dangChay) {
            try { withContext(Dispatchers.IO) { HostClient(ctx, session, t).startConv(convId) } }
            catch (e: Exception) { throw Exception(Loi.ChuaChon.khac("không mở được cuộc chat: ${e.message}")) }
        }
        val g = AgsvAgentConv(machineID, convId, title.ifEmpty { "#$convId" }, agentId)
        // Keep the previous assignment so a failed introduction can restore it. The state is
        // DangKiem because the conversation was only started, not confirmed running; gui does that
        // check.
        val truoc = gan; ghi(g); trang = Trang.DangKiem
        if (gioiThieu.isEmpty()) return
        // Câu giới thiệu thất bại: lùi về gán cũ.
        try { gui(gioiThieu, session) } catch (e: Exception) { ghi(truoc); throw e }
    }

    var dangXuLy: Boolean by mutableStateOf(false)
        private set
    private var tuLuc = 0L

    /** Bật khoá "Đang xử lý…" và ghi lại lúc bắt đầu. */
    fun batXuLy() { tuLuc = System.currentTimeMillis(); dangXuLy = true }

    /**
     * Rút khoá đang xử lý; trả về TRUE khi thật sự có khoá để rút.
     * `toast` = null → không hiện toast.
     */
    fun xong(toast: String? = "Agent đã xử lý xong"): Boolean {
        // Returns false without a toast when nothing is locked, so repeated calls are harmless.
        if (!dangXuLy) return false
        dangXuLy = false
        if (toast != null) AppToast.show(toast)
        return true
    }

    enum class Loi(val chu: String) {
        ChuaChon("Chưa chọn agent phụ trách — chạm dòng «Agent phụ trách» để chọn."),
        Offline("Máy của agent phụ trách đang offline — bật máy đó hoặc chọn agent khác."),
        KhongChay("Agent phụ trách không còn chạy — chạm dòng «Agent phụ trách» để chọn lại."),
        DaXoa("Cuộc chat của agent phụ trách đã bị xoá — chọn agent khác.");

        fun khac(s: String) = "Không gửi được cho agent phụ trách: $s"
    }

    /** Có giá trị → chọn/gửi đi qua hàm này thay vì mạng. */
    var Fake: ((may: String, conv: Int, text: String) -> Unit)? = null

    companion object {
        /** 10 phút. */
        const val HAN_AN_TOAN_MS = 10 * 60_000L
    }
}


/**
 * Hàng chọn agent phụ trách chat. Chạm hàng → sheet chọn cuộc chat trên các máy online → gắn
 * agent của cuộc đó. Icon bubble (nếu bật) mở sheet gõ nhanh để gửi tin cho cuộc đã gắn.
 * Dùng [AgsChonChatAgent] làm store.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgsChonChatAgentRow(
    g: AgsChonChatAgent,
    session: AGSSession,
    /** Khóa phạm vi AGS dùng để nạp và kiểm trạng thái agent. */
    khoa: String,
    /** Tiền tố testTag: hàng = tiền tố-row, bubble = tiền tố-bubble, gõ nhanh = tiền tố-field/-send. */
    idTienTo: String,
    /** Lời giới thiệu dùng khi gắn cuộc chat. */
    gioiThieu: () -> String,
    /** Gửi tin-nhờ lên cuộc chat đã gắn agent (sau khi người dùng gõ & bấm gửi). Ném để báo lỗi. */
    onGui: suspend (String) -> Unit,
    /**
     * Gọi khi agent hết xử lý. [quaHan] = agent xử lý quá hạn → đã làm mới bằng [thongBaoQuaHan].
     */
    onXong: suspend (quaHan: Boolean) -> Unit = { },
    thongBaoQuaHan: String = "Agent xử lý quá lâu — đã làm mới",
    tieuDeChuaChon: String = "Chọn agent phụ trách",
    tieuDeGoNhanh: String = "Nhờ",
    goiY: String = "Gõ yêu cầu sửa video…",
    /** Có hiện icon bubble bên phải hay không. */
    hienBubble: Boolean = true,
) {
    // Nạp và kiểm trạng thái agent theo [khoa]; đổi khoa → kiểm lại.
    LaunchedEffect(khoa) {
        // Loading for this key comes before the check, so kiem works on the state of the current
        // khoa. A new khoa cancels any load or check still running.
        g.nap(khoa)
        g.kiem(session)
    }
    val scope = rememberCoroutineScope()
    var mo by remember { mutableStateOf(false) }
    val dangState = remember { mutableStateOf(false) }
    var dang by dangState
    val loiState = remember { mutableStateOf("") }
    var loi by loiState
    var goNhanh by remember { mutableStateOf(false) }
    var chu by remember { mutableStateOf("") }
    var dangGui by remember { mutableStateOf(false) }

    val badge = when (g.trang) {
        AgsChonChatAgent.Trang.ChuaChon -> "" to AgsColors.secondaryLabel
        AgsChonChatAgent.Trang.DangKiem -> "đang kiểm…" to AgsColors.secondaryLabel
        AgsChonChatAgent.Trang.Chay -> "đang chạy" to AgsColors.green
        AgsChonChatAgent.Trang.Dung -> "đã dừng" to Color(0xFFFF9F0A)
        AgsChonChatAgent.Trang.Offline -> "máy offline" to Color(0xFFFF453A)
    }

    // Khi agent đang xử lý: kiểm lại mỗi 5 giây. Quá hạn → làm mới bằng [thongBaoQuaHan] và báo
    // onXong(true); agent tự hết xử lý → báo onXong(false).
    LaunchedEffect(g.dangXuLy) {
        // When the agent is idle no polling coroutine is kept alive. The effect restarts once
        // dangXuLy turns true.
        if (!g.dangXuLy) return@LaunchedEffect
        // The loop ends as soon as a check clears dangXuLy. A change of dangXuLy also restarts
        // this effect, because it is the effect's key.
        while (g.dangXuLy) {
            // The first check comes 5 seconds after processing starts, not immediately.
            delay(5_000)
            if (g.quaHan) {
                // onXong(true) fires only when g.xong reports that it reset the conversation.
                // Otherwise the loop keeps waiting and tries again 5 seconds later.
                if (g.xong(thongBaoQuaHan)) onXong(true)
            } else {
                g.kiem(session)
                // This is reached only through the kiem branch, so onXong(false) means the agent
                // finished on its own, not by timeout.
                if (!g.dangXuLy) onXong(false)
            }
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // Hàng chính: thẻ agent (avatar + tên + badge + mũi tên), chạm mở sheet chọn cuộc; icon bubble bên phải.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier
                    .weight(1f)
                    .clickable { mo = true }
                    .testTag("$idTienTo-row"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // g.gan is read once, so the null check and every later use see the same value.
                val gan0 = g.gan
                if (gan0 != null) {
                    if (g.dangXuLy) {
                        RunningRing(26.dp) {
                            // An empty agentId is passed as null.
                            AgentAvatar(gan0.agentId.ifEmpty { null }, 26.dp)
                        }
                    } else {
                        AgentAvatar(gan0.agentId.ifEmpty { null }, 26.dp)
                    }
                } else {
                    Icon(Icons.Filled.PersonSearch, null, modifier = Modifier.size(26.dp), tint = AgsColors.secondaryLabel)
                }
                Text(
                    gan0?.title ?: tieuDeChuaChon,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                when {
                    // While a pick is being applied, the spinner replaces the status badge.
                    dang -> CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = AgsColors.secondaryLabel,
                        strokeWidth = 2.dp,
                    )
                    // ChuaChon maps to an empty label, so no badge shows before an agent is
                    // picked.
                    badge.first.isNotEmpty() -> Text(
                        badge.first,
                        color = badge.second,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Icon(
                    Icons.Filled.ExpandMore,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = AgsColors.secondaryLabel,
                )
            }
            if (hienBubble) {
                // Icon bubble: chưa gắn agent → mở sheet chọn cuộc; đã gắn → mở sheet gõ nhanh.
                Icon(
                    Icons.Filled.ChatBubble,
                    "Gõ nhanh cho agent",
                    modifier = Modifier
                        .size(34.dp)
                        .clickable {
                            // Without an attached conversation, quick typing has no target, so the
                            // bubble opens the picker instead.
                            if (g.gan == null) mo = true else goNhanh = true
                        }
                        .padding(5.dp)
                        .testTag("$idTienTo-bubble"),
                    tint = Color(0xFF0A84FF),
                )
            }
        }

        // loi is shared by the row and the quick-typing sheet, so an error from either place shows
        // in both.
        if (loi.isNotEmpty()) Text(loi, color = Color(0xFFFF453A), fontSize = 11.sp)
    }

    // Sheet chọn cuộc chat trên các máy online; chọn → gắn agent của cuộc đó.
    if (mo) {
        AgsChonChatAgentSheet(
            session,
            onDismiss = { mo = false },
        ) { may, conv, title, agent, chay ->
            mo = false
            // The pick sheet closes first. The spinner on the row then covers the time the pick
            // takes.
            dang = true
            loi = ""
            // gioiThieu is evaluated at pick time, so it uses the latest introduction text; the
            // spinner stops and the agent is checked afresh after success and failure alike.
            scope.launch { runChonAgent(g, may, conv, title, agent, chay, gioiThieu, session, loiState, dangState) }
        }
    }

    // Sheet gõ nhanh: gửi tin cho cuộc chat đã gắn qua [onGui].
    if (goNhanh) {
        // The sheet opens fully expanded, so the text field and send button are visible at once.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { goNhanh = false },
            sheetState = sheetState,
            containerColor = Color(0xFF1C1C1E),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(tieuDeGoNhanh + " " + (g.gan?.title ?: "agent"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                BasicTextField(
                    value = chu,
                    onValueChange = { chu = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF2C2C2E))
                        .padding(12.dp)
                        .testTag("$idTienTo-field"),
                    textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                    cursorBrush = SolidColor(Color(0xFF0A84FF)),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            if (chu.isEmpty()) Text(
                                goiY,
                                color = AgsColors.secondaryLabel,
                            )
                            inner()
                        }
                    },
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (loi.isNotEmpty()) {
                        Text(loi, Modifier.weight(1f), color = Color(0xFFFF453A), fontSize = 11.sp, maxLines = 2)
                    } else {
                        Spacer(Modifier.weight(1f))
                    }
                    // Whitespace-only input and an ongoing send both disable the button, so one
                    // tap sends at most one request.
                    val coGui = chu.trim().isNotEmpty() && !dangGui
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (coGui) Color(0xFF0A84FF) else Color(0xFF3A3A3C))
                            .clickable(enabled = coGui) {
                                // The trimmed text is captured before launching, so edits made
                                // while sending do not change what is sent.
                                val gui = chu.trim()
                                dangGui = true
                                loi = ""
                                scope.launch {
                                    try {
                                        onGui(gui)
                                        // A fresh check right after sending lets dangXuLy turn
                                        // true, which starts the polling effect above.
                                        g.kiem(session)
                                        // The text is cleared and the sheet closed only on
                                        // success. After a failure the typed request stays for a
                                        // retry.
                                        chu = ""
                                        goNhanh = false  // gửi xong → đóng sheet
                                    } catch (e: Throwable) {
                                        loi = e.message ?: "Gửi lỗi"
                                    }
                                    // This runs after both success and failure, so the button
                                    // always re-enables.
                                    dangGui = false
                                }
                            }
                            .testTag("$idTienTo-send"),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (dangGui) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = Color.White,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                Icons.Filled.ArrowUpward,
                                null,
                                modifier = Modifier.size(20.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Sheet chọn agent phụ trách: gộp mọi cuộc chat của mọi dự án trên các máy online.
 * Chọn 1 cuộc → [onPick].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AgsChonChatAgentSheet(
    session: AGSSession,
    onDismiss: () -> Unit,
    onPick: (may: String, conv: Int, title: String, agentId: String, dangChay: Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    var rows by remember { mutableStateOf<List<HangChon>>(emptyList()) }
    // The loading note stays until the load ends with an empty note or an explanation.
    var note by remember { mutableStateOf("đang tải…") }
    LaunchedEffect(Unit) {
        // Hook lab cấp sẵn danh sách thì dùng luôn, không chạm mạng.
        AgsChonChatAgentLab.ds?.let { labRows ->
            rows = labRows
            note = if (labRows.isEmpty()) "Chưa có cuộc chat" else ""
            return@LaunchedEffect
        }
        if (!session.isSignedIn()) {
            note = "Chưa đăng nhập AGS"
            return@LaunchedEffect
        }
        try {
        // Only online devices are queried, and the device lookup runs off the main thread.
        val devices = withContext(Dispatchers.IO) { session.cloudDevices(ctx) }.filter { it.online }
        if (devices.isEmpty()) {
            note = "Không có máy online"
            return@LaunchedEffect
        }
        val out = ArrayList<HangChon>()
        for (d in devices) {
            val t = ConvTarget.Cloud(d.id, d.title)
            val client = HostClient(ctx, session, t)
            // Projects and running conversation ids are fetched once per device. The running list
            // then marks every conversation of that device.
            val (projects, run) = withContext(Dispatchers.IO) { client.projects() to client.runningIds() }
            for (p in projects) {
                // There is one sequential request per project. For example, 2 devices with 3
                // projects each make 2 × (2 + 3) = 10 calls in total.
                val convs = withContext(Dispatchers.IO) { client.conversations(p.id) }
                for (c in convs) {
                    out.add(
                        HangChon(
                            d.id,
                            d.title,
                            c.id,
                            c.title ?: "#${c.id}",
                            c.agentID ?: "",
                            run.contains(c.id),
                            p.name,
                        )
                    )
                }
            }
        }
        // Rows are published once, after every device is read, so the sheet never shows a partial
        // list.
        rows = out
        note = if (out.isEmpty()) "Chưa có cuộc chat trên máy online" else ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note = "Không tải được danh sách: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("xvid-agent-gan-sheet"),
        sheetState = sheetState,
        containerColor = Color(0xFF1C1C1E),
    ) {
        Text(
            "Chọn agent phụ trách",
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (note.isNotEmpty()) Text(note, Modifier.padding(16.dp), color = AgsColors.secondaryLabel)
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .padding(bottom = 24.dp),
        ) {
            // The key joins device and conversation id, so the same conversation number on two
            // machines stays distinct. For example, "devA-7" and "devB-7".
            items(rows, key = { "${it.may}-${it.conv}" }) { r -> HangChonItem(r, onPick) }
        }
    }
}

/** Một hàng của sheet chọn agent phụ trách: avatar, tên cuộc chat, máy · dự án, nhãn đang chạy. */
@Composable
private fun HangChonItem(
    r: HangChon,
    onPick: (may: String, conv: Int, title: String, agentId: String, dangChay: Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = PickHangChonAction(onPick, r))
            .padding(horizontal = 16.dp, vertical = 8.dp).testTag("hang-chon-${r.may}-${r.conv}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (r.dangChay) RunningRing(26.dp) { AgentAvatar(r.agentId.ifEmpty { null }, 26.dp) }
        else AgentAvatar(r.agentId.ifEmpty { null }, 26.dp)
        Column(Modifier.weight(1f)) {
            Text(r.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${r.mayTen} · ${r.project}", color = AgsColors.secondaryLabel, fontSize = 12.sp, maxLines = 1)
        }
        if (r.dangChay) Text("đang chạy", color = AgsColors.green, fontSize = 11.sp)
    }
}
