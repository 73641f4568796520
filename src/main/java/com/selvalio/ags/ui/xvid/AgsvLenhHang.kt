package com.selvalio.ags.ui.xvid

import java.io.File
import java.security.SecureRandom
import org.json.JSONArray

/**
 * Hàng lệnh chờ gửi — dãy batch FIFO, mỗi batch = 1 lần gửi. Lưu tệp JSON (`.tmp` + rename).
 * Batch đang gửi = id nằm trong [dangGui]. Tối đa [TOI_DA_BATCH] batch /
 * [TOI_DA_LENH] lệnh mỗi batch — đầy thì từ chối.
 */
class AgsvLenhHang(
    private val tep: File?,
    private val dongHo: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    val batches = ArrayList<AgsvLenhBatch>()
    // Kept only in memory and never saved, so after a restart no batch counts as being sent.
    private val dangGui = HashSet<String>()

    init {
        tep?.takeIf { it.isFile }?.let { f ->
            runCatching {
                // A bad entry stops loading, but batches read before it stay.
                val arr = JSONArray(f.readText())
                for (i in 0 until arr.length()) batches.add(AgsvLenhBatch.tu(arr.getJSONObject(i)))
            }   // tệp hỏng → bỏ qua, không crash
        }
    }

    val soBatch: Int get() = batches.size
    val daDay: Boolean get() = batches.size >= TOI_DA_BATCH
    val rong: Boolean get() = batches.isEmpty()
    val conCanGui: Boolean get() = batches.any { it.tt == "cho" }    // còn batch đang chờ gửi?
    val dangGuiBatch: Boolean get() = dangGui.isNotEmpty()

    private fun luu() {
        val f = tep ?: return
        runCatching {
            f.parentFile?.mkdirs()
            val tmp = File(f.path + ".tmp")
            tmp.writeText(J.arr(batches.map { it.json() }).toString())
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }   // rename không ghi đè được → xoá rồi đổi tên lại
        }   // lỗi ghi → bỏ qua
    }

    /** Xếp lệnh (≤[TOI_DA_LENH]) thành batch chờ → batchId, hoặc null nếu rỗng/quá cỡ/hàng đầy.
     *  Có [chonguon] → batch chờ nguồn đó, hết hạn sau [hanChoGiay] giây. */
    fun them(
        lenh: List<AgsvLenhUI>,
        manifest: List<AgsvNguonKe> = emptyList(),
        gop: Boolean = false,
        chonguon: String? = null,
        hanChoGiay: Double = 600.0,
    ): String? {
        if (lenh.isEmpty() || lenh.size > TOI_DA_LENH) return null
        val cuoi = batches.lastOrNull()
        // Gộp: cùng verb + element với batch cuối đang chờ (chưa gửi) → chỉ thay args của lệnh đó.
        if (gop && lenh.size == 1 && manifest.isEmpty() && chonguon == null &&
            cuoi != null && cuoi.tt == "cho" && cuoi.lenh.size == 1 &&
            cuoi.batchId !in dangGui &&
            cuoi.lenh[0].verb == lenh[0].verb &&
            cuoi.lenh[0].element == lenh[0].element) {
            // The batch and command ids stay the same. Only args change.
            batches[batches.size - 1] = cuoi.copy(
                lenh = listOf(cuoi.lenh[0].copy(args = lenh[0].args)))
            luu()
            return cuoi.batchId
        }
        // The merge above replaces in place, so it still works when the queue is full. Only new
        // batches hit this limit.
        if (batches.size >= TOI_DA_BATCH) return null
        var b = AgsvLenhBatch(
            batchId = id32(),
            lenh = lenh.map { AgsvLenhHangLenh(id32(), it.verb, it.element, it.args) },
            manifest = manifest,
            tao = dongHo(),
        )
        if (chonguon != null) {
            // The deadline is in clock seconds: created at 1000.0 with the default 600 gives
            // 1600.0.
            b = b.copy(tt = "chonguon", nguonPh = chonguon, hetHan = dongHo() + hanChoGiay)
        }
        batches.add(b)
        luu()
        return b.batchId
    }

    /** Batch đầu hàng nếu đang chờ → đánh dấu đang gửi, tăng lanGui. */
    fun layDeGui(): AgsvLenhBatch? {
        val b = batches.firstOrNull()
        // Only the head is checked. If it is waiting for a source, later ready batches wait too,
        // which keeps FIFO order.
        if (b == null || b.tt != "cho" || b.batchId in dangGui) return null
        dangGui.add(b.batchId)
        // The higher send count is not saved here. The luu call in ghiKetQua writes it.
        batches[0] = b.copy(lanGui = b.lanGui + 1)
        return batches[0]
    }

    /**
     * Ok / TuChoi → bỏ batch khỏi hàng và trả nó.
     * ChuaDangNhap / NangCap / ThuLai → giữ batch cho lần gửi lại, trả null.
     */
    fun ghiKetQua(batchId: String, kq: AgsvGuiKQ): AgsvLenhBatch? {
        // This is cleared before the lookup, so the batch is released even if it was already
        // removed.
        dangGui.remove(batchId)
        val i = batches.indexOfFirst { it.batchId == batchId }
        if (i < 0) return null
        when (kq) {
            is AgsvGuiKQ.Ok, is AgsvGuiKQ.TuChoi -> { val b = batches.removeAt(i); luu(); return b }
            else -> { luu(); return null }
        }
    }

    /** Nguồn [ph] đã nạp xong → các batch chờ nguồn đó nhận [manifest] và chuyển sang chờ gửi. */
    fun nguonXong(ph: String, manifest: List<AgsvNguonKe>) {
        for (i in 0 until batches.size) {
            if (batches[i].tt == "chonguon" && batches[i].nguonPh == ph) {
                // Clearing nguonPh and hetHan puts it out of reach of huyNguon and goQuaHan.
                batches[i] = batches[i].copy(manifest = manifest, tt = "cho", nguonPh = null, hetHan = null)
            }
        }
        luu()
    }

    /** Huỷ các batch chờ nguồn [ph]; trả số batch đã bỏ. */
    fun huyNguon(ph: String): Int {
        val n = batches.size
        batches.removeAll { it.tt == "chonguon" && it.nguonPh == ph }
        luu()
        return n - batches.size
    }

    /** Gỡ các batch chờ nguồn đã quá hạn và trả chúng. */
    fun goQuaHan(): List<AgsvLenhBatch> {
        val now = dongHo()
        // A missing deadline never expires. A batch expiring exactly now is kept, since the test
        // is strict.
        val het = batches.filter { it.tt == "chonguon" && (it.hetHan ?: Double.POSITIVE_INFINITY) < now }
        if (het.isNotEmpty()) { batches.removeAll { b -> het.any { it.batchId == b.batchId } }; luu() }
        return het
    }

    /** Bỏ batch cuối nếu không đang gửi. Trả batch đã bỏ. */
    fun boBatchCuoi(): AgsvLenhBatch? {
        val b = batches.lastOrNull() ?: return null
        if (b.batchId in dangGui) return null
        batches.removeAt(batches.size - 1); luu(); return b
    }

    /** Bỏ batch theo id. Từ chối nếu đang gửi. */
    fun boBatch(id: String): Boolean {
        if (id in dangGui) return false
        val i = batches.indexOfFirst { it.batchId == id }; if (i < 0) return false
        batches.removeAt(i); luu(); return true
    }

    /** Dọn sạch hàng. */
    fun xoaHet() { batches.clear(); dangGui.clear(); luu() }

    companion object {
        const val TOI_DA_LENH = 20
        const val TOI_DA_BATCH = 500
        private val rnd = SecureRandom()
        fun id32(): String = ByteArray(16).also(rnd::nextBytes)
            .joinToString("") { "%02x".format(it) }   // hex 32 ký tự
    }
}
