package com.selvalio.ags.ui.agent

import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max

/**
 * Logic thuần cho AGS Code. Chứa:
 * - gom task theo plan chủ (dòng code đang sống / đang bung / mồ côi) + tách hàng Xong/Cũ
 * - lọc hội thoại bị ẩn
 * - trạng thái chấm VAI
 * - nút vai P/D/C
 * - thời gian tương đối “30 phút trước”
 * - bộ đếm theo key.
 */
object AgsCodeLogic {

    private val nhan = mapOf(
        "len_plan" to "Lên plan", "cong1" to "Cổng 1", "code" to "Đang code",
        "cong2" to "Cổng 2", "nghiem_thu" to "Nghiệm thu", "cong3" to "Cổng 3",
        "xong" to "Đã xong", "ket" to "Kẹt — cần cô", "cu" to "Cũ — chưa rõ"
    )

    fun nhanHienTrang(ht: String): String = nhan[ht] ?: ht

    /** Đường tới báo cáo tổng kết (bao-cao.html) ở thư mục dự án; chưa rõ thư mục → null. */
    fun duongBaoCao(cwd: String): String? = cwd.trim().trimEnd('/').takeIf { it.isNotEmpty() }?.let { "$it/bao-cao.html" }

    /** Link báo cáo nhảy tới mục của việc [slug]. */
    fun urlBaoCao(url: String, slug: String): String = if (slug.isEmpty()) url else url.substringBefore('#') + "#" + slug

    /** Task vào hàng cuối (Xong/Cũ). */
    fun laDong(t: AgsCodeTask): Boolean = t.hienTrang == "xong" || t.hienTrang == "cu"

    data class Grouped(
        /** plan chủ → các dòng code của plan đó (đang sống). */
        val theoDp: Map<Int, List<AgsCodeTask>> = emptyMap(),
        /** plan chủ → các dòng đang bung. */
        val bungTheoDp: Map<Int, List<AgsCodeTask>> = emptyMap(),
        val moCoi: List<AgsCodeTask> = emptyList(),
        val xong: List<AgsCodeTask> = emptyList(),
    )

    /**
     * Gom task theo plan chủ (vai "dp"). dp=0 hoặc plan không có trong convIDs → mồ côi.
     * Xong/Cũ tách riêng. Task đang bung chỉ vào nhóm bung.
     */
    fun gom(tasks: List<AgsCodeTask>, convIDs: List<Int>): Grouped {
        val co = convIDs.toSet()
        /**
         * Insertion order is kept, so plan groups follow their most recently updated task.
         */
        val theo = LinkedHashMap<Int, MutableList<AgsCodeTask>>()
        val bung = LinkedHashMap<Int, MutableList<AgsCodeTask>>()
        val moCoi = mutableListOf<AgsCodeTask>()
        val xong = mutableListOf<AgsCodeTask>()
        // Mới cập nhật trước; cùng thời điểm thì id lớn trước.
        for (t in tasks.sortedWith(compareByDescending<AgsCodeTask> { it.updatedAt }.thenByDescending { it.id })) {
            // A task without a "dp" role gets 0 and so counts as orphaned.
            val dp = t.vai["dp"] ?: 0
            // Xong/Cũ xuống hàng cuối (task đang bung thì bỏ qua).
            if (laDong(t)) { if (!t.bung) xong.add(t); continue }
            if (dp != 0 && co.contains(dp)) {
                // Có plan chủ: dồn theo dp; đang bung thì vào nhóm bung.
                (if (t.bung) bung else theo).getOrPut(dp) { mutableListOf() }.add(t)
            } else {
                // Bung tasks without a visible owning plan are likewise left out of every group.
                if (!t.bung) moCoi.add(t)
            }
        }
        return Grouped(theo, bung, moCoi, xong)
    }

    /** Bỏ các hội thoại bị ẩn; state chưa có hoặc chưa ok thì giữ nguyên. */
    fun hienConvs(ids: List<Int>, state: AgsCodeState?): List<Int> =
        if (state == null || !state.ok) ids else ids.filter { !state.anConv.contains(it) }

    enum class VaiState { Chay, Idle, Khong }

    /** Chấm màu VAI: không chạy → Khong; chạy mà idle → Idle; còn lại → Chay. */
    fun trangThaiVai(dangChay: Boolean, idle: Boolean): VaiState =
        if (!dangChay) VaiState.Khong else if (idle) VaiState.Idle else VaiState.Chay

    data class Nut(val k: String, val nhan: String, val conv: Int, val nhuong: Boolean)

    /** Nút P/D/C cho các vai có hội thoại (conv > 0). */
    fun nutVai(t: AgsCodeTask): List<Nut> =
        listOf("p" to "P", "d" to "D", "c" to "C").mapNotNull { (k, nhan) ->
            val cv = t.vai[k] ?: return@mapNotNull null
            /**
             * A key absent from nhuong gives false.
             */
            if (cv <= 0) null else Nut(k, nhan, cv, t.nhuong[k] == true)
        }

    /** “30 phút trước” — giờ tương đối; từ 30 ngày trở lên thì in ngày. */
    fun gioTuongDoi(sec: Double, now: Double = System.currentTimeMillis() / 1000.0): String {
        // Zero or negative means no timestamp, so nothing is shown.
        if (sec <= 0) return ""
        // Timestamps in the future clamp to 0 and read as "vừa xong".
        val d = max(0.0, now - sec)
        return when {
            d < 45 -> "vừa xong"
            // Values round to the nearest unit, e.g. 150 s gives 3 phút and 5400 s gives 2 giờ.
            d < 3600 -> "${max(1, Math.round(d / 60).toInt())} phút trước"
            d < 86400 -> "${Math.round(d / 3600)} giờ trước"
            d < 86400 * 30 -> "${Math.round(d / 86400)} ngày trước"
            else -> {
                // Formats in the device's default time zone, and is built per call because
                // SimpleDateFormat holds mutable state.
                val f = SimpleDateFormat("yyyy-MM-dd")
                f.format(Date((sec * 1000).toLong()))
            }
        }
    }

    /** true nếu task mới có cờ bung khác trạng thái mong muốn → cần áp lại. */
    fun canApLai(moi: AgsCodeTask?, bungMuon: Boolean): Boolean =
        moi != null && moi.bung != bungMuon

    /** Bộ đếm theo key: mỗi lần bật tăng số, kiểm tra số cũ còn là mới nhất không. */
    class BoDem {
        private val cur = mutableMapOf<String, Int>()

        /** Tăng bộ đếm của key, trả về số mới. */
        fun bat(key: String): Int {
            // The first call for a key returns 1, and each later call makes older numbers fail
            // conMoi.
            val n = (cur[key] ?: 0) + 1
            cur[key] = n
            return n
        }

        /** true nếu n vẫn là lần bật mới nhất của key. */
        fun conMoi(key: String, n: Int): Boolean = cur[key] == n
    }
}
