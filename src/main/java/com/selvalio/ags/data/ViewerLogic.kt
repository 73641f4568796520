package com.selvalio.ags.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logic thuần cho trình xem, không phụ thuộc Android (Context/SharedPreferences):
 * bản mới-nhất-mỗi-tệp · chế độ bắt kịp · thời gian tương đối · chuẩn hoá đường dẫn.
 * Mọi hàm nhận tham số tường minh — không đụng trạng thái toàn cục.
 */
object ViewerLogic {

    /** Chỉ giữ dòng đầu tiên gặp của mỗi đường dẫn (bỏ dòng có đường dẫn rỗng). */
    fun latestPerPath(items: List<UIQueueItem>): List<UIQueueItem> {
        val seen = HashSet<String>()
        val out = ArrayList<UIQueueItem>()
        for (it in items) {
            // The first entry per path wins, so items must arrive newest first for this to be the
            // latest.
            if (it.path.isNotEmpty() && seen.add(it.path)) out.add(it)
        }
        return out
    }

    /** Bắt kịp = việc CHƯA đóng và CHƯA xem, KHÔNG phải hệ thống, id không nằm trong done. */
    fun toCatchUp(items: List<UIQueueItem>, done: Set<Long>): List<UIQueueItem> = items.filter {
        !it.closed && !it.seen && !it.heThong && it.id !in done
    }

    /** Chuẩn hoá đường dẫn Unix: xử lý '.' và '..'. "/a/b/../" → "/a". */
    fun normPath(path: String): String {
        val s = path.trim()
        if (s.isEmpty()) return ""
        val abs = s.startsWith("/")
        val parts = mutableListOf<String>()
        for (p in s.split("/")) {
            when (p) {
                "", "." -> {}
                ".." -> {
                    // '..' removes a real segment. At an absolute root it is dropped, but in a
                    // relative path it is kept: "../a/.." → "..", "/.." → "/".
                    if (parts.isNotEmpty() && parts.last() != "..") parts.removeAt(parts.size - 1)
                    else if (!abs) parts.add("..")
                }
                else -> parts.add(p)
            }
        }
        return (if (abs) "/" else "") + parts.joinToString("/")
    }

    /** "5 phút trước (17:29 - 17/07/26)" — thời gian tương đối kèm thời điểm tuyệt đối. */
    fun relativeLine(thenMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        var diff = (nowMs - thenMs) / 1000
        // A timestamp in the future reads as 0 giây.
        if (diff < 0) diff = 0
        // Counts truncate: 90 s → 1 phút, 29 days → 4 tuần, 364 days → 12 tháng. A month is 30
        // days and a year 365.
        val (n, unit) = when {
            diff < 60 -> diff to "giây"
            diff < 3600 -> (diff / 60) to "phút"
            diff < 86400 -> (diff / 3600) to "giờ"
            diff < 7 * 86400 -> (diff / 86400) to "ngày"
            diff < 30 * 86400 -> (diff / (7 * 86400)) to "tuần"
            diff < 365 * 86400 -> (diff / (30 * 86400)) to "tháng"
            else -> (diff / (365 * 86400)) to "năm"
        }
        val loc = Locale("vi", "VN")
        val d = Date(thenMs)
        // Uses the default time zone.
        val hhmm = SimpleDateFormat("HH:mm", loc).format(d)
        val dmy = SimpleDateFormat("dd/MM/yy", loc).format(d)
        return "$n $unit trước ($hhmm - $dmy)"
    }
}
