package com.selvalio.ags.ui.xvid

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Bộ điều phối ghi-lệnh của project đang mở: chế độ lệnh, hàng lệnh bền, áp cục bộ,
 * gửi nền, kéo head (đồng bộ), poll ops chéo-client, undo/redo trên cloud.
 *
 * [ngu] là chỗ đợi được inject (mặc định delay). Báo trạng thái qua callback. */
class AgsvSuaLenh(
    val pid: String,
    private val http: AgsvGoiHttp,
    private val thuMuc: File?,
    private val maMay: String,
    private val scope: CoroutineScope,
    val moiTruongAp: () -> AgsvApEnv = { AgsvApEnv() },
    private val khiDoi: (JSONObject) -> Unit = {},
    private val ngu: suspend (Double) -> Unit = { delay((1000 * it).toLong()) },
    private val tuPoll: Boolean = true,
) {
    var boGui: AgsvBoGui? = null; private set
    var hang: AgsvLenhHang? = null; private set
    var idMay: AgsvIdMay? = null; private set

    var cheDoLenh = false; private set
    var duAn: JSONObject = JSONObject(); private set     // trạng thái hiệu lực (head + buffer cục bộ)
    var duHead: JSONObject = JSONObject(); private set
    var revHead: Long = 0; private set
    var soChoGui = 0; private set
    private var canKeoHead = false              // cần kéo lại head khi có dịp
    private var dangChayGui = false

    private var pollJob: Job? = null

    var manifestHead: List<JSONObject> = emptyList(); private set
    var khiManifest: (List<JSONObject>) -> Unit = {}
    var khiDayNguon: () -> Unit = {}
    var khiTrangThai: () -> Unit = {}

    var trangThaiLenh = ""
    private val truocBatch = hashMapOf<String, JSONObject>()   // batch -> snapshot TRƯỚC khi áp (rollback rẻ)
    private val daApDung = hashSetOf<String>()               // cmd_id đã được cloud ack (bỏ qua khi poll)
    /** gọi khi poll phát hiện DỰ ÁN đổi ở CLIENT KHÁC */
    var khiThayDoiNoiKhac: () -> Unit = {}
    var boUp: (String) -> Unit = {}

    /** toast header: "Đã đồng bộ" / "Đang gửi n…" */
    val nhanDongBo: String get() = if (soChoGui == 0) "Đã đồng bộ" else "Đang gửi $soChoGui…"

    // ===== kết quả head =====

    sealed class Head {
        object KhongCo : Head()   // 404 — project không còn trên cloud
        data class Co(val tl: Int, val rev: Long, val duAn: JSONObject) : Head()
    }

    fun datManifest(m: List<JSONObject>) { manifestHead = m; khiManifest(m) }

    /** Lay head cloud (nguồn chân lý). null khi mạng/auth lỗi. */
    suspend fun layHead(): Head? {
        val (st, b) = http.goi("GET", "api/app/xvid/projects/$pid/head", null, null) ?: return null
        if (st == 404) return Head.KhongCo
        val da = b.optJSONObject("du_an")
        if (st != 200 || da == null) return null
        manifestHead = J.ds(b.opt("manifest"))
        khiManifest(manifestHead)
        return Head.Co(b.optInt("tl", 0), b.optLong("rev", 0), da)
    }

    /** Lay duAn tu cloud. Tra thong bao loi hoac null thanh cong. */
    suspend fun napTuCloud(): String? = when (val h = layHead()) {
        null -> "Không tải được dự án từ cloud — kiểm tra mạng và đăng nhập AGS rồi thử lại."
        Head.KhongCo -> "Dự án này không còn trên cloud của tài khoản."
        is Head.Co -> { vaoCheDoLenh(h.duAn, h.rev); null }
    }

    /** Vao che do lenh tu head da co (du an + rev). */
    fun vaoCheDoLenh(da: JSONObject, rev: Long) {
        hang = AgsvLenhHang(thuMuc?.let { File(it, "$pid.json") })
        idMay = AgsvIdMay(thuMuc?.let { File(it, "$pid.dem") }, maMay)
        cheDoLenh = true
        // duAn is a copy, so local edits never touch duHead.
        duHead = da; revHead = rev; duAn = J.cp(da)
        // Snapshots and acked ids from a previous session must not carry over.
        truocBatch.clear(); daApDung.clear()
        boGui = AgsvBoGui(hang!!, AgsvVanChuyenCloud(pid, http), ngu).also {
            it.khiAck = { b, rc, _ -> khiAck(b, rc) }
            it.khiTuChoi = { b: AgsvLenhBatch, lyDo: String -> khiTuChoi(b, lyDo) }
            it.khiNangCap = { trangThaiLenh = "Cần cập nhật AGS để sửa dự án này (đang chỉ xem)."; khiTrangThai() }
            it.khiCanDangNhap = { trangThaiLenh = "Chưa đăng nhập AGS — đăng nhập để đồng bộ."; khiTrangThai() }
        }
        dungHeadLai(); kichGui()
        if (tuPoll) batPoll()
        khiDayNguon()
    }

    // Only polling stops here. The sender and queue are left as they are.
    fun thoat() { pollJob?.cancel(); pollJob = null; cheDoLenh = false }

    // ===== áp + ghi =====

    private fun laLenh(ls: List<AgsvLenhUI>) =
        ls.mapIndexed { i, l -> AgsvLenh("ui$i", "ui", i, l.verb, l.element, l.args, 1, "00") }

    private fun laLenh(b: AgsvLenhBatch) =
        b.lenh.mapIndexed { i, l -> AgsvLenh(l.cmdId, b.batchId, i, l.verb, l.element, l.args, 1, "00") }

    /** Kiểm tra, áp thử rồi xếp lệnh vào hàng. true = da ghi. */
    fun guiLenh(ls: List<AgsvLenhUI>, gop: Boolean = false,
                manifest: List<AgsvNguonKe> = emptyList()): Boolean {
        val h = hang ?: return false
        val lens = laLenh(ls)
        for (l in lens) { AgsvLenhKiem.kiem(l)?.let {
            trangThaiLenh = "Thay đổi không hợp lệ: $it"; khiTrangThai(); return false } }
        // The trial apply runs on a copy, so a rejected command leaves duAn untouched and nothing
        // reaches the queue.
        val apThu = AgsvLenhAp(J.cp(duAn), moiTruongAp())
        apThu.apBatch(lens)?.let { (_, cmd, lydo) ->
            trangThaiLenh = "Không áp được ($cmd): $lydo"; khiTrangThai(); return false
        }
        // duAn is replaced, never mutated, so this reference stays a valid snapshot of the state
        // before the change.
        val truoc = duAn
        val bid = h.them(ls, manifest, gop)
        if (bid == null) {
            // A null id is reported as a full queue when 500 batches are pending, otherwise as an
            // oversized change.
            trangThaiLenh = if (h.soBatch >= 500)
                "Hàng lệnh đã đầy (500 thay đổi chưa gửi) — kiểm tra mạng, đợi gửi bớt rồi sửa tiếp. Thay đổi vừa rồi CHƯA được ghi."
                else "Quá nhiều thay đổi một lần (tối đa 20) — chia nhỏ rồi thử lại."
            khiTrangThai(); return false
        }
        // With merging, them can return an existing batch id. Only the first snapshot is kept, so
        // undo restores the state from before the whole merged batch.
        if (!truocBatch.containsKey(bid)) truocBatch[bid] = truoc
        duAn = apThu.duAn
        khiDoi(duAn)
        trangThaiLenh = ""; capNhatSo(); kichGui()
        return true
    }

    /** ở chế độ lệnh: ghi+áp+gửi-nền; false khi không ở chế độ lệnh. */
    fun lenhCheDo(l: AgsvLenhUI?, gop: Boolean = true): Boolean {
        if (!cheDoLenh) return false
        // Merging is requested only for verbs AgsvUIDich allows to merge. Returns true in command
        // mode even when l is null or the write fails.
        l?.let { guiLenh(listOf(it), gop && AgsvUIDich.gopDuoc(it)) }
        return true
    }

    fun capNhatSo() { soChoGui = hang?.soBatch ?: 0; khiTrangThai() }

    fun kichGui() {
        val bg = boGui
        if (!cheDoLenh || bg == null) { bg?.kich(); return }
        // Only one run loop at a time. Kicking wakes the loop that is already running.
        if (dangChayGui) { bg.kich(); return }
        dangChayGui = true
        // chạy gửi nền; xong thì kéo head nếu đang chờ và hàng không còn gì cần gửi
        scope.launch {
            bg.chay()
            dangChayGui = false
            capNhatSo()
            // A deferred head pull waits until the queue has nothing left to send.
            if (canKeoHead && (hang?.conCanGui != true)) keoHead()
        }
    }

    private fun khiAck(b: AgsvLenhBatch, revCuoi: Long) {
        truocBatch.remove(b.batchId)
        for (l in b.lenh) daApDung.add(l.cmdId)
        // Each command in a batch takes one rev, so a batch of 3 acked at rev 12 started at rev
        // 10. It is replayed onto duHead only if that is 9 (revHead + 1). Otherwise head has
        // missed someone else's ops and must be pulled again.
        val revDau = revCuoi - b.lenh.size + 1
        if (revDau == revHead + 1) {
            val ap = AgsvLenhAp(J.cp(duHead), moiTruongAp())
            if (ap.apBatch(laLenh(b)) == null) { duHead = ap.duAn; revHead = revCuoi }
            else canKeoHead = true
        } else canKeoHead = true
        if (b.manifest.isNotEmpty()) {
            val m = manifestHead.toMutableList()
            // Manifest entries are keyed by duong. An existing entry is kept and never
            // overwritten.
            for (e in b.manifest) if (m.none { o -> o.optString("duong") == e.duong })
                m.add(JSONObject().put("duong", e.duong).put("sha", e.sha)
                    .put("size", e.size).put("where", e.where))
            manifestHead = m; khiManifest(m); khiDayNguon()
        }
        val canKeo = AgsvUIDich.canKeoHeadSauAck(b.lenh.map { it.verb })
        if (canKeo) canKeoHead = true
        capNhatSo()
        // Launched, not awaited: the ack callback returns before the pull finishes.
        if (canKeo) scope.launch { keoHead() }
    }

    private fun khiTuChoi(b: AgsvLenhBatch, lyDo: String) {
        truocBatch.remove(b.batchId)
        val nguon = b.lenh.any { it.verb == "timeline.source" }
        trangThaiLenh = if (nguon)
            "Cần cập nhật máy chủ AGS để dùng «Tách nền» (thay nguồn cảnh). Chi tiết: $lyDo"
            else "Một thay đổi đã bị cloud từ chối: $lyDo"
        dungHeadLai(); capNhatSo()
    }

    /** Dựng lại duAn từ head + các batch chờ gửi; batch không còn áp được thì bỏ. */
    fun dungHeadLai() {
        var d = J.cp(duHead)
        val h = hang ?: run { duAn = d; khiDoi(d); khiTrangThai(); return }
        // Iterates over a copy because boBatch removes from the queue during the loop.
        for (b in h.batches.toList()) {
            val ap = AgsvLenhAp(J.cp(d), moiTruongAp())
            // A failed batch is dropped and d stays unchanged, so later batches are tried on the
            // state without it.
            ap.apBatch(laLenh(b))?.let { (_, thu, lyDo) ->
                if (h.boBatch(b.batchId)) trangThaiLenh =
                    "Một thay đổi chờ gửi không còn áp được ($thu: $lyDo) — đã bỏ."
            } ?: run { d = ap.duAn }
        }
        duAn = d; khiDoi(d); khiTrangThai()
    }

    /** Kéo head từ cloud rồi dựng lại; đang gửi batch thì hoãn (đặt cờ canKeoHead). */
    suspend fun keoHead() {
        if (!cheDoLenh) return
        val h = layHead() as? Head.Co ?: return
        // Checked after the fetch: if a batch went out meanwhile, the fetched head is discarded
        // and the pull stays pending.
        if (hang?.dangGuiBatch == true) { canKeoHead = true; return }
        duHead = h.duAn; revHead = h.rev; canKeoHead = false
        dungHeadLai(); khiDayNguon()
    }

    /** Bật vòng poll ops chéo-client (chạy tới khi rời chế độ lệnh hoặc bị huỷ). */
    fun batPoll() {
        pollJob?.cancel()
        pollJob = scope.launch {
            // The loop has no delay of its own. Pacing comes from the server's wait=10 long poll
            // and the sleeps inside nhipPoll.
            while (isActive && cheDoLenh) nhipPoll()
        }
    }

    fun tatPoll() { pollJob?.cancel(); pollJob = null }

    /** 1 vòng poll: dọn batch quá hạn, kéo head nếu cần, rồi đợi ops mới sau revHead. */
    suspend fun nhipPoll() {
        hang?.goQuaHan()?.takeIf { it.isNotEmpty() }?.let { ds ->
            for (b in ds) b.nguonPh?.let { boUp(it) }
            trangThaiLenh = "Thêm cảnh mới bị huỷ vì tệp chưa gửi lên được (quá hạn)."
            capNhatSo()
        }
        // While a send runs, the pull is left to the end of kichGui's send run.
        if (canKeoHead && !dangChayGui) keoHead()
        val (st, b) = http.goi("GET",
            "api/app/xvid/projects/$pid/ops?after=$revHead&wait=10", null, null) ?: run { ngu(3.0); return }
        when (st) {
            // 410 means ops after revHead can't be served, so the whole head is reloaded.
            410 -> keoHead()
            404 -> { trangThaiLenh = "Dự án không còn trên cloud."; khiTrangThai(); ngu(10.0) }
            409 -> { trangThaiLenh = "Cần cập nhật AGS để theo dõi dự án này."; khiTrangThai(); ngu(10.0) }
            200 -> {
                val ops = J.ds(b.opt("ops"))
                if (ops.isEmpty()) return
                // có lệnh không phải của ta ⇒ kéo head
                if (ops.any { !daApDung.contains(it.optString("cmd_id")) }) { keoHead(); khiThayDoiNoiKhac() }
                else ops.mapNotNull { (it.opt("rev") as? Number)?.toLong() }.maxOrNull()
                    ?.let { if (it > revHead) revHead = it }
            }
            else -> ngu(3.0)
        }
    }

    // ===== undo / redo =====

    /** Undo: batch cuối còn chờ gửi ⇒ bỏ cục bộ; không thì undo trên cloud. */
    fun hoanTacLenh() {
        // The last pending batch is dropped locally: its snapshot is discarded and duAn is rebuilt
        // from head plus the remaining pending batches.
        hang?.boBatchCuoi()?.let { b ->
            truocBatch.remove(b.batchId); dungHeadLai()
            trangThaiLenh = ""; capNhatSo()
        } ?: scope.launch { undoCloud(redo = false) }
    }
    fun lamLaiLenh() { scope.launch { undoCloud(redo = true) } }

    suspend fun undoCloud(redo: Boolean) {
        // Cloud undo/redo is refused while anything is queued. With no queue at all it proceeds.
        if (hang?.rong == false) { trangThaiLenh = "Đang gửi thay đổi — thử lại sau giây lát."
            khiTrangThai(); return }
        val ten = if (redo) "làm lại" else "hoàn tác"
        val (st, b) = http.goi("POST",
            "api/app/xvid/projects/$pid/${if (redo) "redo" else "undo"}",
            null, JSONObject().put("cmd_id", AgsvLenhHang.id32()))
            ?: run { trangThaiLenh = "Không kết nối được cloud để $ten."; khiTrangThai(); return }
        when (st) {
            200 -> { trangThaiLenh = ""; keoHead() }
            409 -> trangThaiLenh = "Cần cập nhật AGS để hoàn tác dự án này."
            else -> trangThaiLenh = "Không $ten được" + ((b.opt("error") as? String)?.let { ": $it" } ?: ".")
        }
        khiTrangThai()
    }

    // ===== nguồn media =====

    /** Xếp lệnh thêm cảnh chờ nguồn [ph] được gửi lên xong. */
    fun xepThemCanhCho(sha: String, ph: String, sau: Int?) {
        val h = hang ?: return
        if (!cheDoLenh) return
        if (h.them(listOf(AgsvUIDich.themCanh(sha, sau)), chonguon = ph) == null)
            trangThaiLenh = "Hàng lệnh đầy — cảnh mới CHƯA được ghi lên cloud; bấm «Bỏ» rồi thêm lại sau."
        capNhatSo()
    }

    /** Đẩy nguồn lên xong: báo hàng lệnh rồi kích gửi. */
    fun nguonLenhXong(ph: String, duong: String, sha: String, size: Long, dai: Double?) {
        if (!cheDoLenh) return
        hang?.nguonXong(ph, listOf(AgsvNguonKe(duong, sha, size, maMay, dai)))
        kichGui()
    }

}
