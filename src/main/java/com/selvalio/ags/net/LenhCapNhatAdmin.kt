/*
 * Every 3 seconds while signed in, each target from HostUpdateCenter.dangXem() is polled for its
 * "api/lenh-may" state, and the result is kept as one countdown entry per machine key. Each poll
 * ends with ve(), which reduces those entries into a single StateFlow. Entries are split by
 * whether the user dismissed that command id, which is remembered in SharedPreferences. start must
 * run first, because it sets the context and session that polling and sending need. stop clears
 * everything.
 */
package com.selvalio.ags.net

import android.content.Context
import android.content.SharedPreferences
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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
                if (e.code == 404 || e.code == 1404) {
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
                        HostUpdateCenter.beginUpdate(ctx, s, t, auto = true)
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
                        timeoutSec = 15,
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
