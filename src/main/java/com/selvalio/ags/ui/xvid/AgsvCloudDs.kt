package com.selvalio.ags.ui.xvid

import org.json.JSONObject

/**
 * Logic thuần cho danh sách dự án cloud: parse danh sách, quyết định mở dự án,
 * đếm/lọc nguồn media còn thiếu ở máy.
 */
object AgsvCloudDs {

    /**
     * Một dự án cloud trong danh sách: `pid`, `ten` (đã trim; rỗng → "Chưa đặt tên" ở [phanTich]),
     * `rev` (thiếu/kiểu lạ → 0), `soCanh` (thiếu/kiểu lạ → null).
     */
    data class Hang(val pid: String, val ten: String, val rev: Long, val soCanh: Int? = null)

    /**
     * Parse `{"projects":[{pid, ten, rev, so_canh?}]}`. JSON hỏng hoặc thiếu `projects` → rỗng.
     * Entry có `pid` rỗng/thiếu/không phải string bị bỏ qua, các entry khác vẫn giữ.
     */
    fun phanTich(text: String): List<Hang> {
        /**
         * Malformed text throws inside `runCatching` and yields an empty list instead of
         * propagating.
         */
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return emptyList()
        val ps = j.optJSONArray("projects") ?: return emptyList()
        return objs(ps).mapNotNull { o ->
            val pid = (o.opt("pid") as? String)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val ten = (o.opt("ten") as? String)?.trim().orEmpty()
            val rev = (o.opt("rev") as? Number)?.toLong() ?: 0L
            val soCanh = (o.opt("so_canh") as? Number)?.toInt()
            Hang(pid, ten.ifEmpty { "Chưa đặt tên" }, rev, soCanh)
        }
    }

    sealed class TrangThaiMo {
        /** Mở được: rev của head + dự án đã tải. */
        data class Vao(val rev: Long, val duAn: JSONObject) : TrangThaiMo()

        /** Không mở được: thông báo lỗi cho người dùng. */
        data class Loi(val s: String) : TrangThaiMo()
    }

    /** Quyết định mở từ head đã tải: null = lỗi tải, [AgsvMoDuAn.Head.KhongCo] = dự án không còn. */
    fun trangThaiMo(head: AgsvMoDuAn.Head?): TrangThaiMo = when (head) {
        null -> TrangThaiMo.Loi("Không tải được dự án từ cloud — kiểm tra mạng và đăng nhập AGS rồi thử lại.")
        AgsvMoDuAn.Head.KhongCo -> TrangThaiMo.Loi("Dự án này không còn trên cloud của tài khoản.")
        is AgsvMoDuAn.Head.Co -> TrangThaiMo.Vao(head.rev, head.duAn)
    }

    /** Đếm nguồn (không trùng) đã có ở máy: (số đã có, tổng). */
    fun demNguon(duong: List<String>, coLocal: (String) -> Boolean): Pair<Int, Int> {
        val ds = duong.toSet()
        // Duplicates count once, e.g. ["a", "a", "b"] with only "a" local gives (1, 2).
        return ds.count { coLocal(it) } to ds.size
    }

    fun chuThieu(co: Int, tong: Int): String =
        "Thiếu ${tong - co}/$tong nguồn media (đã có $co) — nguồn chưa có ở máy tính nào đang nối; cảnh thiếu hiện nền tối."

    /** Các đường dẫn nguồn của một cảnh: `video`, `anh` và `tep` của từng item (bỏ tệp `st:`). */
    fun nguonCanh(c: JSONObject): List<String> {
        val o = ArrayList<String>()
        for (k in listOf("video", "anh")) {
            (c.opt(k) as? String)?.takeIf { it.isNotEmpty() }?.let { o.add(it) }
        }
        for (item in objs(c.optJSONArray("items"))) {
            (item.opt("tep") as? String)?.takeIf { it.isNotEmpty() && !it.startsWith("st:") }?.let { o.add(it) }
        }
        return o
    }

    /** Chỉ số các cảnh trong `clip` có ít nhất một nguồn chưa có ở máy. */
    fun canhThieu(da: JSONObject, coLocal: (String) -> Boolean): List<Int> {
        val clip = da.optJSONArray("clip")
        return (0 until (clip?.length() ?: 0)).filter { i ->
            val c = clip!!.optJSONObject(i)
            // Null or empty scene objects never count as missing, even inside the range.
            c != null && c.length() > 0 && nguonCanh(c).any { !coLocal(it) }
        }
    }

    /** Các nguồn chưa có ở máy, bỏ trùng, giữ thứ tự. */
    fun duongThieu(nguon: List<String>, coLocal: (String) -> Boolean): List<String> {
        val seen = HashSet<String>()
        // `seen.add` must come first: a repeated path is dropped before `coLocal` runs, so
        // `coLocal` is called once per distinct path.
        return nguon.filter { seen.add(it) && !coLocal(it) }
    }

    /** Các nguồn có sha và sha đó không nằm trong `thieuHost`. */
    fun chonKeo(can: List<String>, sha: (String) -> String?, thieuHost: Set<String>): List<String> =
        can.filter { s -> sha(s)?.let { !thieuHost.contains(it) } ?: false }

    /**
     * An empty string means nothing is missing; `tong` = 0 also lands here. For example, co = 3,
     * tong = 5, not pulling gives "Thiếu 2/5 nguồn".
     */
    fun trangNguon(co: Int, tong: Int, dangKeo: Boolean): String =
        if (co >= tong) ""
        else if (dangKeo) "Đang lấy nguồn $co/$tong…"
        else "Thiếu ${tong - co}/$tong nguồn"

    fun coHost(p: String): Boolean = p.isNotEmpty()

    /** Các pid đang mở để sửa; mở trùng cùng pid trả false, đóng pid chưa mở không làm gì. */
    class PhienSua {
        private val dang = HashSet<String>()
        // This returns the same set that `mo` and `dong` change, so a reader sees later edits.
        val dangMo: Set<String> get() = dang
        fun mo(pid: String): Boolean = dang.add(pid)
        fun dong(pid: String) { dang.remove(pid) }
    }
}
