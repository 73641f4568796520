package com.selvalio.ags.ui.xom

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Thời gian hai chế độ: TƯƠNG ĐỐI ("3 ngày trước") và TUYỆT ĐỐI đầy đủ
 * ("29/05/2026 lúc 09:14").
 */
object XomTime {
    /**
     * HH is 24-hour, and 'lúc' is quoted so its letters stay literal.
     */
    private val abs = DateTimeFormatter.ofPattern("dd/MM/yyyy 'lúc' HH:mm")

    fun full(d: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        abs.format(d.atZone(zone))

    /** "5 phút trước" với thời điểm đã qua, "sau 2 giờ" với thời điểm tới; lấy đơn vị lớn nhất khác 0. */
    fun relative(d: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
        // A time equal to now counts as past and gives "0 giây trước".
        val past = !d.isAfter(now)
        // The later wall-clock time in the zone always goes to b, so every between() is
        // non-negative and months and years follow the calendar.
        val (text, unit) = LocalDateTime.ofInstant(if (past) d else now, zone).let { a ->
            LocalDateTime.ofInstant(if (past) now else d, zone).let { b ->
                when {
                    // Counts truncate: 13 months shows "1 năm", 13 days "1 tuần".
                    ChronoUnit.YEARS.between(a, b) > 0 -> ChronoUnit.YEARS.between(a, b) to "năm"
                    ChronoUnit.MONTHS.between(a, b) > 0 -> ChronoUnit.MONTHS.between(a, b) to "tháng"
                    ChronoUnit.WEEKS.between(a, b) > 0 -> ChronoUnit.WEEKS.between(a, b) to "tuần"
                    ChronoUnit.DAYS.between(a, b) > 0 -> ChronoUnit.DAYS.between(a, b) to "ngày"
                    ChronoUnit.HOURS.between(a, b) > 0 -> ChronoUnit.HOURS.between(a, b) to "giờ"
                    ChronoUnit.MINUTES.between(a, b) > 0 -> ChronoUnit.MINUTES.between(a, b) to "phút"
                    else -> ChronoUnit.SECONDS.between(a, b) to "giây"
                }
            }
        }
        return if (past) "$text $unit trước" else "sau $text $unit"
    }
}
