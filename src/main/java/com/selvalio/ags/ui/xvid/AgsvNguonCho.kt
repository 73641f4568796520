package com.selvalio.ags.ui.xvid

import org.json.JSONObject

/**
 * Tiện ích cho nguồn media của dự án:
 *
 * - [bang]: path → sha và sha → bytes từ manifest của dự án.
 * - [chuaBiet]: path đang dùng mà bảng không biết.
 * - [nhipLai] / [thongBao]: nhịp thử lại và thông điệp khi tải media lỗi.
 */
object AgsvNguonCho {
    /** Path HỢP LỆ (tương đối, không ký tự điều khiển, không "." / "..") hay bỏ qua (rác). */
    fun hopLe(p: String): Boolean {
        if (p.isEmpty() || p.length > 300) return false
        if (p.startsWith("/") || p.contains('\\') || p.contains("//")) return false
        // Rejects drive-letter paths such as "C:x".
        if (p.length >= 2 && p[1] == ':') return false
        for (c in p) {
            val code = c.code
            if (code < 0x20 || code == 0x7f) return false
        }
        // A trailing "/" leaves an empty last segment and fails here.
        return p.split('/').all { it.isNotEmpty() && it != ".." && it != "." }
    }

    /** path → sha và sha → kích thước từ manifest; mục rác bị bỏ qua. */
    fun bang(manifest: List<JSONObject>): Pair<Map<String, String>, Map<String, Long>> {
        val bang = LinkedHashMap<String, String>()
        val kich = LinkedHashMap<String, Long>()
        for (m in manifest) {
            val p = m.opt("duong") as? String ?: continue
            val sha = m.opt("sha") as? String ?: continue
            if (!hopLe(p) || sha.length != 64 ||
                !sha.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
            ) continue
            // A missing or non-numeric size counts as 0; only a negative size drops the entry.
            val size = (m.opt("size") as? Number)?.toLong() ?: 0L
            if (size < 0) continue
            bang[p] = sha
            // A repeated path keeps the last sha; a sha shared by several paths keeps the last
            // size seen.
            kich[sha] = size
        }
        return bang to kich
    }

    /** Path đang dùng mà bảng không biết (trừ "@moi/"), đã sắp xếp. */
    fun chuaBiet(duongDung: List<String>, bang: Map<String, String>): List<String> =
        duongDung.filter { bang[it] == null && !it.startsWith("@moi/") }.sorted()

    /** Giây chờ trước lần thử lại; null = hết vòng thử lại. */
    fun nhipLai(lan: Int, toiDa: Int = 8): Double? =
        if (lan in 0 until toiDa) {
            // lan 0..4 gives 3, 6, 12, 24, 48 s, capped to 30, so every lan from 4 to toiDa-1
            // waits 30 s.
            minOf(30.0, 3.0 * Math.pow(2.0, minOf(lan, 4).toDouble()))
        } else null

    /** Thông điệp báo khi media của dự án không tải được. */
    fun thongBao(loi: String, lan: Int): String {
        val d = nhipLai(lan)
        val sau = if (d == null) "đã thử nhiều lần — mở lại dự án hoặc kiểm tra mạng/máy chủ"
                  else "thử lại sau ${d.toInt()}s"
        return "Chưa tải được media của dự án ($loi) — $sau. Hình đang xem là bản " +
            "trước; các thay đổi của bạn vẫn được lưu và gửi bình thường."
    }
}
