/*
 * Every 3 seconds while signed in, each target from HostUpdateCenter.dangXem() is polled for its
 * "api/lenh-may" state, and the result is kept as one countdown entry per machine key. Each poll
 * ends with ve(), which reduces those entries into a single StateFlow. Entries are split by
 * whether the user dismissed that command id, which is remembered in SharedPreferences. start must
 * run first, because it sets the context and session that polling and sending need. stop clears
 * everything.
 *
 * Two composables show an admin update command held in LenhCapNhatAdmin.man: a full-screen dialog
 * when man.hop is set and a red top strip when man.bang is set, each independent of the other.
 * Both get the seconds left from chuDem, which re-samples the clock every 500 ms and passes the
 * deadline to LenhCapNhatLogic.conLai, and both format that number with LenhCapNhatLogic.chu. Taps
 * go back to LenhCapNhatAdmin, updateNgay to start the update and dongThongBao to close the
 * notice. While the command's dangGui flag is set, the countdown reads 0 and the update controls
 * are disabled.
 */
package com.selvalio.ags.net

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Nguồn duy nhất cho thông báo đếm ngược cập nhật: key = cacheKey của máy, id = lệnh,
 * hanMs = mốc hết hạn tính từ lúc đọc api/lenh-may.
 */
object LenhCapNhatAdmin {

    /**
     * hanMs is an absolute wall-clock deadline. dangGui stays true while an immediate-update
     * request for this id is pending.
     */
    data class Lenh(
        val key: String,
        val id: Int,
        val hanMs: Long,
        val may: String,
        val dangGui: Boolean = false,
    )

    /** hop = lệnh đầu tiên chưa đóng, bang = lệnh đầu tiên đã đóng. */
    data class Man(val hop: Lenh? = null, val bang: Lenh? = null)

    /**
     * Main.immediate keeps every change to dem, daGan and dangHoi on the main thread, since
     * network calls hop to IO only inside withContext. SupervisorJob stops one failing poll from
     * cancelling the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var vong: Job? = null

    /**
     * Sorted by key, so "first" in ve() is deterministic across polls.
     */
    private val dem = sortedMapOf<String, Lenh>()
    /**
     * Last running command id per key, so beginUpdate fires once per id rather than on every
     * 3-second tick.
     */
    private val daGan = mutableMapOf<String, Int>()
    /**
     * Keys with a request in flight. This stops a slow machine from being polled again on the next
     * tick.
     */
    private val dangHoi = mutableSetOf<String>()

    private val _man = MutableStateFlow(Man())
    val man: StateFlow<Man> = _man.asStateFlow()

    private var appCtx: Context? = null
    private var session: AGSSession? = null

    fun start(ctx: Context, s: AGSSession) {
        appCtx = ctx.applicationContext
        session = s
        // A repeated start refreshes ctx and session but keeps the existing loop, which still
        // checks isSignedIn on the session it was launched with.
        if (vong?.isActive == true) return
        vong = scope.launch {
            while (isActive) {
                if (s.isSignedIn()) {
                    // Each target gets its own child coroutine, so one slow host never delays the
                    // others.
                    HostUpdateCenter.dangXem().forEach { t -> launch { hoi(t) } }
                }
                delay(3_000)
            }
        }
    }

    fun stop() {
        vong?.cancel()
        vong = null
        // Polls still in flight see a null session and drop their result.
        session = null
        dem.clear()
        daGan.clear()
        ve()
    }

    private suspend fun hoi(t: ConvTarget) {
        val ctx = appCtx ?: return
        val s = session ?: return
        val key = t.cacheKey
        if (!dangHoi.add(key)) return
        try {
            val raw = try {
                withContext(Dispatchers.IO) { HostClient(ctx, s, t).rawGet("api/lenh-may") }
            } catch (e: HostClient.HostException) {
                // 404/1404: bỏ hẳn. Lỗi khác: giữ cũ.
                if (e.code == 404 || e.code == HostClient.HostException.CODE_HTML) {
                    dem.remove(key)
                    ve()
                }
                return
            } catch (_: Exception) {
                return // lỗi mạng: giữ lần báo gần nhất
            }
            if (session == null) return // đã stop giữa chừng → bỏ kết quả
            when (val tt = LenhCapNhatLogic.doc(raw) ?: return) {
                LenhCapNhatLogic.TrangThai.KhongCo -> dem.remove(key)
                is LenhCapNhatLogic.TrangThai.DangChay -> {
                    dem.remove(key) // còn chạy thì chưa có hạn cho mục nào
                    // For example, id 7 reported twice triggers beginUpdate only the first time. A
                    // new id 8 triggers it again.
                    if (daGan[key] != tt.id) {
                        daGan[key] = tt.id
                        // Dòng cũ còn lỗi thì dọn trước khi bắt đầu lại
                        if (HostUpdateCenter.runs[key]?.errorText != null) HostUpdateCenter.endUpdate(t)
                        HostUpdateCenter.beginUpdate(ctx, s, t, attach = true)
                    }
                }
                is LenhCapNhatLogic.TrangThai.Dem -> {
                    daGan.remove(key)
                    val han = System.currentTimeMillis() + tt.giay * 1000L
                    // For example, an old deadline of 100000 and a new one of 101500 keeps 100000.
                    // A new one of 103000 replaces it.
                    val cu = dem[key]?.takeIf { it.id == tt.id }
                    // Cùng lệnh, mốc mới lệch trong 2s: giữ nguyên mốc cũ để đồng hồ không nhảy.
                    // Lệch hơn thì tính lại.
                    val hanDung = if (cu != null && abs(cu.hanMs - han) <= 2_000) cu.hanMs else han
                    // Đang gửi "làm liền" mà máy còn báo giay=0 thì giữ trạng thái đang gửi
                    dem[key] = Lenh(key, tt.id, hanDung, t.label, dangGui = cu?.dangGui == true && tt.giay == 0)
                }
            }
            ve()
        } finally {
            dangHoi.remove(key)
        }
    }

    // --- nút "đã rõ" (nhớ trong prefs) ---

    private fun khoaDong(key: String) = "dong.$key"
    private val prefs: SharedPreferences? get() = appCtx?.getSharedPreferences("lenh_cap_nhat", Context.MODE_PRIVATE)
    /**
     * Dismissal is tied to the id, so a later command for the same machine shows again.
     */
    private fun daDong(l: Lenh) = prefs?.getInt(khoaDong(l.key), -1) == l.id

    fun dongThongBao(l: Lenh) {
        prefs?.edit()?.putInt(khoaDong(l.key), l.id)?.apply()
        ve()
    }

    /** Gửi lệnh cập nhật ngay cho máy, rồi hỏi lại trạng thái. */
    fun updateNgay(l: Lenh) {
        val ctx = appCtx ?: return
        val s = session ?: return
        val t = HostUpdateCenter.dangXem().firstOrNull { it.cacheKey == l.key } ?: return
        // Ignores repeat taps while a send is pending.
        if (dem[l.key]?.dangGui == true) return
        dem[l.key] = l.copy(dangGui = true)
        ve()
        scope.launch {
            val duoc = runCatching {
                withContext(Dispatchers.IO) {
                    HostClient(ctx, s, t).rawPostSlow(
                        "api/lenh-may/cap-nhat-ngay",
                        JSONObject().put("id", l.id).toString(),
                        readTimeoutSec = 15,
                    )
                }
            }.isSuccess
            // On success dangGui stays set. The following hoi keeps it only while the machine
            // still reports giay=0.
            if (!duoc) {
                dem[l.key]?.let { dem[l.key] = it.copy(dangGui = false) }
                ve()
            }
            hoi(t) // hỏi lại ngay, không đợi tới nhịp 3s
        }
    }

    private fun ve() {
        // For example, entries A (dismissed) and B (not dismissed) give hop = B and bang = A.
        val hop = dem.values.firstOrNull { !daDong(it) }
        val bang = dem.values.firstOrNull { daDong(it) }
        _man.value = Man(hop, bang)
    }
}

/** Màu đỏ đậm của dải đếm ngược và nút "Update ngay". */
private val DoDam = Color(0xFFC62828)

/**
 * Số giây còn lại của lệnh, đo lại đồng hồ mỗi 500 ms.
 * Lệnh đang gửi (dangGui) thì trả về 0.
 */
@Composable
private fun chuDem(l: LenhCapNhatAdmin.Lenh): Int {
    // The sampled time survives recomposition, and each write to this state recomposes whoever
    // read it through chuDem.
    val nay = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on key and id, so a different command restarts the ticker; the loop is cancelled when
    // the caller leaves composition.
    LaunchedEffect(l.key, l.id) {
        while (true) {
            nay.longValue = System.currentTimeMillis()
            // Sampling twice a second means the shown whole-second count lags the real clock by at
            // most about half a second.
            delay(500)
        }
    }
    // While sending, the result is 0 whatever hanMs says, so the countdown text stops moving.
    return if (l.dangGui) 0 else LenhCapNhatLogic.conLai(l.hanMs, nay.longValue)
}

/**
 * Hộp toàn màn hình đếm ngược lệnh admin yêu cầu cập nhật,
 * có nút "Update ngay" và nút đóng thông báo.
 */
@Composable
fun HopCapNhatAdmin() {
    // Recomposes on every emission of man; a null hop draws no dialog at all.
    val man by LenhCapNhatAdmin.man.collectAsState()
    // The lambda captures l, so both buttons and the dismiss request act on the same command
    // instance that was drawn.
    man.hop?.let { l ->
        Dialog(
            onDismissRequest = { LenhCapNhatAdmin.dongThongBao(l) },
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            // Bỏ lớp tối mặc định của cửa sổ Dialog; nền mờ được vẽ bên dưới.
            (LocalView.current.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
            // With usePlatformDefaultWidth false the dialog spans the screen, and this Box paints
            // the 85% black backdrop itself. Taps on the backdrop do nothing because
            // dismissOnClickOutside is false, while a back press still reaches dongThongBao
            // through onDismissRequest.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The card is capped at 360 dp and centred by the Box, so on narrow screens it
                // takes the full padded width.
                Column(
                    modifier = Modifier
                        .widthIn(max = 360.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(20.dp)
                        .testTag("hộp đếm ngược admin yêu cầu cập nhật"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // l.may is shown as a dimmed small header above the countdown.
                    Text(
                        l.may,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                    )
                    // Calling chuDem here makes this text change on each 500 ms tick.
                    Text(
                        LenhCapNhatLogic.chu(chuDem(l)),
                        modifier = Modifier.testTag("chữ đếm ngược admin yêu cầu cập nhật"),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // enabled follows !dangGui, so once sending starts the button cannot call
                    // updateNgay again until the flag clears.
                    Button(
                        onClick = { LenhCapNhatAdmin.updateNgay(l) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .testTag("nút update ngay ở hộp admin yêu cầu cập nhật"),
                        enabled = !l.dangGui,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DoDam,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(
                            if (l.dangGui) "Đang cập nhật…" else "Update ngay",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // This button has no enabled condition, so the notice can be closed even while
                    // an update is being sent.
                    OutlinedButton(
                        onClick = { LenhCapNhatAdmin.dongThongBao(l) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .testTag("nút đóng thông báo ở hộp admin yêu cầu cập nhật"),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        Text("Đóng thông báo")
                    }
                }
            }
        }
    }
}

/** Dải đỏ đếm ngược trên cùng; chạm vào để Update ngay. */
@Composable
fun BangLenhCapNhat() {
    val man by LenhCapNhatAdmin.man.collectAsState()
    // A null bang ends the function early and the strip takes no space.
    val l = man.bang ?: return
    val bm = chuDem(l)
    // For bm = 30 the strip reads chu(30) plus the tap hint; for bm = 0, including while sending,
    // only chu(0) is shown.
    val p = LenhCapNhatLogic.chu(bm) +
        (if (bm > 0) " — bấm để Update ngay" else "")
    // clickable comes before padding, so the whole padded strip is the touch target, and it
    // ignores taps while dangGui is set.
    Text(
        p,
        modifier = Modifier
            .fillMaxWidth()
            .background(DoDam)
            .clickable(enabled = !l.dangGui) { LenhCapNhatAdmin.updateNgay(l) }
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("băng đỏ admin yêu cầu cập nhật / dải đỏ đếm ngược trên cùng"),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
    )
}
