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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
