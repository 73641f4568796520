package com.selvalio.ags.ui.xvid

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min
import kotlin.math.pow

/**
 * Lập kế hoạch "đẩy media lên máy tính" — THUẦN, không chạm mạng/ổ đĩa.
 *
 * Ta chia manifest thành:
 *  - [KeHoach.day]        — blob CÒN trên máy này và máy tính chưa có (cùng sha): phải đưa lên.
 *  - [KeHoach.thieuBlob]  — manifest ghi máy NÀY nhưng blob không còn → mô tả
 *    thành "media không còn trên máy này".
 *  - [KeHoach.mayKhac]    — manifest ghi máy KHÁC → người dùng phải mở app trên máy
 *    đó; thông báo đếm riêng để không hiểu nhầm thành lỗi mạng.
 *  - [KeHoach.doiWhere]   — máy tính đã giữ đúng sha và manifest ghi máy này → chỉ đổi `where`.
 *
 * Dedup theo đường + đường phải hợp lệ + sha phải 64-hex thường, để manifest xấu không đẩy đi được.
 */
object AgsvDayNguon {

    data class Muc(val duong: String, val sha: String, val size: Long, val loai: String)

    data class KeHoach(
        var day: MutableList<Muc> = mutableListOf(),
        var thieuBlob: MutableList<String> = mutableListOf(),
        var mayKhac: MutableList<String> = mutableListOf(),
        var doiWhere: MutableList<Muc> = mutableListOf(),
    )

    /** Phân loại theo đuôi file — web/Mac dùng nó để dựng gallery. */
    fun loai(duong: String): String = when (duong.substringAfterLast('.', "").lowercase()) {
        "mp4", "m4v", "mov" -> "video"
        "mp3", "m4a", "aac", "wav" -> "am"
        else -> "anh"
    }

    /** Nhịp thử lại (giây): 3·2^lan, tối đa 30; trả null khi [lan] nằm ngoài [0, toiDa - 1). */
    fun nhip(lan: Int, toiDa: Int = 5): Double? =
        if (lan in 0 until toiDa - 1) min(30.0, 3.0 * 2.0.pow(lan)) else null

    /**
     * Lập kế hoạch từ manifest + snapshot máy tính + hàm dò blob còn hay không.
     * [hostDuong] = (đường → sha) mà máy tính ĐANG GIỮ; [may] = id máy HIỆN TẠI; [coBlob] = blob còn.
     */
    fun lap(
        manifest: List<JSONObject>,
        hostDuong: Map<String, String>,
        may: String,
        coBlob: (String) -> Boolean,
    ): KeHoach {
        val k = KeHoach()
        val daCo = HashSet<String>()
        for (m in manifest) {
            val d = m.opt("duong") as? String ?: continue
            val sha = m.opt("sha") as? String ?: continue
            // The sha must be exactly 64 lowercase hex characters, so an uppercase hash is
            // rejected. Invalid entries are skipped before the dedup set, so they never block a
            // later valid entry with the same path.
            if (!AgsvNguonCho.hopLe(d) || sha.length != 64 || !sha.all { it in '0'..'9' || it in 'a'..'f' }) continue
            // Keeps the first valid entry for each path and drops later duplicates, even if their
            // sha differs.
            if (!daCo.add(d)) continue // cùng đường thì giữ mục xuất hiện đầu tiên
            // A missing or non-numeric size becomes 0, which later files the entry under
            // thieuBlob.
            val n = (m.opt("size") as? Number)?.toLong() ?: 0L
            // If the computer already holds this sha, the entry never goes into day or mayKhac.
            // Only an entry recorded for this device gets its `where` rewritten.
            if (hostDuong[d] == sha) {
                if ((m.opt("where") as? String) == may) k.doiWhere.add(Muc(d, sha, n, loai(d)))
                continue
            }
            if ((m.opt("where") as? String) == may) {
                // A size of 0 counts as a missing blob even when coBlob would report the file
                // present.
                if (n > 0 && coBlob(d)) k.day.add(Muc(d, sha, n, loai(d))) else k.thieuBlob.add(d)
            } else {
                k.mayKhac.add(d)
            }
        }
        // Sorting all four lists makes the plan independent of manifest order.
        k.day.sortBy { it.duong }
        k.thieuBlob.sort()
        k.mayKhac.sort()
        k.doiWhere.sortBy { it.duong }
        return k
    }

    /** Thông báo tối đa ba ý, ghép bằng dấu cách. */
    fun thongBao(k: KeHoach, dangDay: Int? = null): String {
        val p = mutableListOf<String>()
        if (dangDay != null) p.add("Đang đưa $dangDay media lên máy tính để web/Mac xem được…")
        if (k.mayKhac.isNotEmpty()) p.add("${k.mayKhac.size} media nằm trên máy khác — chưa tải được, mở app trên máy đó một lần.")
        if (k.thieuBlob.isNotEmpty()) p.add("${k.thieuBlob.size} media không còn trên máy này nên chưa đưa lên máy tính được.")
        // Returns an empty string when dangDay is null and both lists are empty.
        return p.joinToString(" ")
    }

    /**
     * Manifest chỉ gồm các mục vừa đưa đi, mỗi mục ghi `where` = [whereHost].
     * Giá trị `dai` lấy từ [dai]: thời lượng media (giây), >0 mới đưa vào.
     */
    fun thanManifest(ms: List<Muc>, whereHost: String, dai: (String) -> Double?): JSONObject {
        val arr = JSONArray()
        for (m in ms) {
            val o = JSONObject().put("duong", m.duong).put("sha", m.sha).put("size", m.size)
                .put("where", whereHost)
            // A null, zero, negative or NaN duration leaves out the `dai` key.
            dai(m.duong)?.takeIf { it > 0 }?.let { o.put("dai", it) }
            arr.put(o)
        }
        return JSONObject().put("manifest", arr)
    }

    /** Cập nhật `where` trên manifest cho các file vừa đưa đi.
     *  Trả về MANIFEST mới (bản sao cho các mục đổi) — người gọi gán lại. */
    fun ap(man: List<JSONObject>, ms: List<Muc>, whereHost: String): List<JSONObject> {
        val ds = ms.map { it.duong }.toSet()
        // Changed entries are copied through toString, so the caller's objects stay untouched.
        // Unchanged entries are returned as the same instances.
        return man.map { m ->
            if (m.optString("duong") in ds) JSONObject(m.toString()).put("where", whereHost) else m
        }
    }
}
