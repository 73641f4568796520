package com.selvalio.ags.ui.wellness

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Pure decision logic for the per-day health send: button label, red dot,
 * automatic send, flash, rank line, day navigation and the local cache keys.
 *
 * No Android dependencies; every function is pure.
 */
object HealthSend {

    /** Automatic send: minimum interval and minimum step change. */
    const val autoIntervalMs: Long = 15L * 60 * 1000
    /**
     * All checks use a strict >, so a change of exactly 500 steps (or 100 for the dot) does not
     * count.
     */
    const val autoDelta = 500

    /** Step change that brings the red dot back. */
    const val dotDelta = 100

    /** How long the flash stays, in seconds. */
    const val flashSeconds = 10

    // ── local cache keys ─────────────────────────────────────────────────────

    /** Key for one source's cached reply on one day. */
    fun replyKey(webid: String, source: HealthSource, day: String): String =
        "ags.health.reply2.$webid.${source.raw}.$day"

    /** Common prefix of all reply keys for one account. */
    fun replyPrefix(webid: String): String = "ags.health.reply2.$webid."

    /** Per-source key for the sensor value at the time of a send. */
    fun sentSensorKey(webid: String, source: HealthSource, day: String): String =
        "ags.health.reply2.$webid.sensor.${source.raw}.$day"

    // ── one shared send entry point (no silent drop) ────────────────────────

    data class SendResult(
        val source: HealthSource,
        val ok: Boolean,
        /** Reason when !ok. */
        val message: String?,
    )

    data class SendOutcome(
        val allOk: Boolean,
        /** Sources that succeeded. */
        val sent: List<HealthSource>,
        /** One line describing the failures, or null when nothing failed. */
        val errorLine: String?,
    )

    /** What to send from the sources that have data. */
    sealed class SendPlan {
        data class Gui(val sources: List<HealthSource>) : SendPlan()
        data object Khoa : SendPlan() // no source has data: nothing to send
    }

    /**
     * Phone always comes before Health in the plan.
     */
    fun sendPlan(phoneHas: Boolean, healthHas: Boolean): SendPlan = when {
        !phoneHas && !healthHas -> SendPlan.Khoa
        else -> SendPlan.Gui(listOfNotNull(
            if (phoneHas) HealthSource.Phone else null,
            if (healthHas) HealthSource.Health else null,
        ))
    }

    /** Fold per-source results into the one shared outcome: sent = the ok
     *  ones; a single failure line when anything failed. */
    fun outcome(rs: List<SendResult>): SendOutcome {
        val failed = rs.filter { !it.ok }
        val succeeded = rs.filter { it.ok }
        val errorLine = if (failed.isEmpty()) null else {
            val failPart = failed.joinToString("; ") { "${it.source.tabTitle}: ${it.message ?: "không gửi được"}" }
            // With one failure and one success the line reads "Chưa gửi đủ — A: reason. B đã gửi".
            val sentPart = if (succeeded.isEmpty()) ""
            else ". " + succeeded.joinToString(", ") { "${it.source.tabTitle} đã gửi" }
            "Chưa gửi đủ — $failPart$sentPart"
        }
        // An empty result list is never allOk, even though it has no failures.
        return SendOutcome(
            allOk = rs.isNotEmpty() && failed.isEmpty(),
            sent = succeeded.map { it.source },
            errorLine = errorLine,
        )
    }

    /** Gửi button label. */
    fun buttonLabel(sending: Boolean, sentDay: String?): String = when {
        sending -> "đang gửi…"
        // While sending, that label wins over the sent-day label.
        sentDay != null -> "Đã gửi dữ liệu ${ddMM(sentDay)}"
        else -> "Gửi lên máy chủ"
    }

    /** `yyyy-MM-dd` → `dd/MM`; anything else is returned unchanged. */
    fun ddMM(day: String): String = day.split("-")
        .takeIf { it.size == 3 }
        ?.let { "${it[2]}/${it[1]}" }
        ?: day

    // ── red dot: reappears only when change exceeds dotDelta ────────────────

    /** Show the red dot only when [current] > 0 and it differs from the last
     *  sent value (0 when none) by more than [dotDelta]. */
    fun needsDot(current: Int, lastSent: Int?): Boolean =
        current > 0 && abs(current - (lastSent ?: 0)) > dotDelta

    /** Sensor value at send time if known, else the value from the reply. */
    fun baseline(sensorAtSend: Int?, reply: Int?): Int? = sensorAtSend ?: reply

    // ── automatic occasional send (15 min, phone-or-health changed > 500) ───

    fun autoSendNeeded(current: Int, lastSent: Int?): Boolean =
        current > 0 && abs(current - (lastSent ?: 0)) > autoDelta

    /**
     * With no previous tick this is false, so an automatic send needs a tick to have been recorded
     * first.
     */
    fun autoSendDue(nowMs: Long, lastTickMs: Long?): Boolean =
        lastTickMs != null && nowMs - lastTickMs >= autoIntervalMs

    /** Fires only when [duaTop] is set, a previous tick exists and the auto
     *  interval has elapsed since it, and at least one of the two step
     *  sources has changed by more than [autoDelta] since its own last send
     *  (null meaning no send yet for that source). */
    fun shouldAutoTick(
        duaTop: Boolean,
        nowMs: Long,
        lastTickMs: Long?,
        phoneSteps: Int,
        healthSteps: Int,
        lastPhone: Int?,
        lastHealth: Int?,
    ): Boolean = duaTop
        && lastTickMs != null
        && autoSendDue(nowMs, lastTickMs)
        && (autoSendNeeded(phoneSteps, lastPhone) || autoSendNeeded(healthSteps, lastHealth))

    // ── day nav (no future; earliest day per source) ────────────────────────

    fun dayAfter(day: String, openDay: String): String? =
        if (canGoForward(day, openDay)) shift(day, +1) else null

    /** No going past the opened day. */
    fun canGoForward(from: String, openDay: String): Boolean = from < openDay

    fun dayBefore(day: String): String? = shift(day, -1)

    /** Earliest day per source: the phone keeps 7 days up to the opened day;
     *  other sources have no limit here. */
    fun earliestDay(source: HealthSource, openDay: String): String? =
        if (source == HealthSource.Phone) shift(openDay, -6) else null

    fun canGoBack(from: String, source: HealthSource, openDay: String, floor: String? = null): Boolean {
        val prev = dayBefore(from) ?: return false
        val earliest = earliestDay(source, openDay)
        // The earliest-day limit and the floor are checked against the day you would land on, not
        // the current one.
        if (earliest != null && prev < earliest) return false
        if (floor != null && prev < floor) return false
        // Plain string comparison orders zero-padded yyyy-MM-dd days correctly; no day before this
        // one can be reached.
        return prev >= "2020-01-01"
    }

    fun shift(day: String, by: Int): String? {
        // A fresh Calendar and formatter per call, since SimpleDateFormat keeps mutable state.
        // Both run in UTC, so adding days never lands on a daylight-saving shift.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val parsed = fmt.parse(day) ?: return null
        cal.time = parsed
        cal.add(Calendar.DATE, by)
        return fmt.format(cal.time)
    }

    // ── flash (per day) ─────────────────────────────────────────────────────

    fun flashKey(day: String): String = "all|$day"

    /**
     * A null flash never matches, because the key always has the "all|" prefix.
     */
    fun flashActive(flash: String?, day: String): Boolean = flash == flashKey(day)

    // ── 🏆 rank line + rank link ────────────────────────────────────────────

    enum class RankStyle { Plain, Red, Link }

    /** Rank line segments: the number shows in red, "[xem]" is a link. */
    data class RankSeg(val text: String, val style: RankStyle)

    fun rankLine(day: String, duaTop: Boolean, rank: Int?, top1: Int): List<RankSeg> {
        val lead = "🏆 Ngày ${ddMM(day)}: "
        val link = RankSeg("[xem]", RankStyle.Link)
        return when {
            // A rank of 0 or null falls through to the Top 1 line, and when top1 is also 0 or
            // less, to the no-rank line.
            duaTop && rank != null && rank > 0 -> listOf(
                RankSeg(lead + "hạng ", RankStyle.Plain),
                RankSeg("$rank", RankStyle.Red),
                RankSeg("/10 ", RankStyle.Plain),
                link,
            )
            top1 > 0 -> listOf(
                RankSeg(lead + "Top 1 đi ", RankStyle.Plain),
                RankSeg(dotThousands(top1), RankStyle.Red),
                RankSeg(" bước ", RankStyle.Plain),
                link,
            )
            else -> listOf(
                RankSeg(lead + "Chưa có xếp hạng ", RankStyle.Plain),
                link,
            )
        }
    }

    // ── polling ─────────────────────────────────────────────────────────────

    /** Poll interval kept between 5 minutes and 2 hours. */
    fun clampPollMinutes(min: Int): Int = min.coerceIn(5, 120)

    /** Due when nothing was polled yet, or [pollMin] minutes have passed since the last poll. */
    fun pollDue(nowMs: Long, lastPollMs: Long?, pollMin: Int): Boolean =
        lastPollMs == null || nowMs - lastPollMs >= pollMin * 60_000L

    /** The two leaderboards: the public Walk4life page and the AGS race page. */
    enum class BangXepHang { Walk4life, DuongDua }

    /** The Walk4life leaderboard page for [day], signed in as the viewer when a token is given. */
    fun walk4lifeUrl(day: String, token: String?): String =
        "https://walk4life.example/bang-xep-hang?date=$day" + (token?.let { "&token=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: "")

    fun khoeUrl(day: String): String = "https://health.example/khoe?date=$day"

    /** Groups digits by 3 with a period. */
    fun dotThousands(n: Int): String {
        val s = abs(n).toString()
        val sb = StringBuilder()
        var count = 0
        for (ch in s.reversed()) {
            // A dot goes before every third digit from the right, but never first; 1234567 gives
            // "1.234.567".
            if (count > 0 && count % 3 == 0) sb.append('.')
            sb.append(ch)
            count++
        }
        val rev = sb.reverse().toString()
        return (if (n < 0) "-$rev" else rev)
    }

    // ── expanded summary ────────────────────────────────────────────────────

    /** Motion segment: minutes [a, b) of kind [k]. */
    data class Seg(val a: Int, val b: Int, val k: String)

    /** Steps [v] in minute [m] of the day. */
    data class Pt(val m: Int, val v: Int)

    /** Confirmation fields of a saved reply. */
    data class Reply(
        val healthDay: String,
        val source: String,
        val steps: Int,
        val briskMinutes: Int,
        val sitMinutes: Int,
        val heartPercent: Int,
        val stepGoal: Int,
        val briskGoal: Int,
        val activeKcal: Int,
        val sentHm: String,
    )

    /** (steps, briskMinutes). Each minute's value is capped at 250; a minute
     *  counts as brisk when it has at least 100 steps inside a walk|run
     *  segment. */
    fun metrics(points: List<Pt>, motion: List<Seg>): Pair<Int, Int> {
        /**
         * A later point for the same minute overwrites an earlier one; values are not added up.
         */
        val byMin = HashMap<Int, Int>()
        points.forEach { p ->
            if (p.m in 0..1439 && p.v > 0) byMin[p.m] = minOf(p.v, 250)
        }
        val brisk = motion.sumOf { seg ->
            if (seg.k == "walk" || seg.k == "run") {
                val s = maxOf(0, seg.a)
                // Keeps e at least s, so a segment with b before a, or starting at or past 1440,
                // counts no minutes instead of a negative range.
                val e = maxOf(s, minOf(1440, seg.b))
                (s until e).count { (byMin[it] ?: 0) >= ActivityMath.BRISK_CADENCE }
            } else 0
        }
        /**
         * Steps are summed after the per-minute cap, so 300 in one minute counts as 250.
         */
        return byMin.values.sum() to brisk
    }

    /** One "walk" segment per minute that has steps (value > 0), from
     *  `minute` to `minute + 1`; adjacent minutes merge into one segment. */
    fun derivedWalk(points: List<Pt>): List<Seg> {
        val active = points.filter { it.v > 0 }.map { it.m }.toSortedSet()
        val out = mutableListOf<Seg>()
        for (m in active) {
            val last = out.lastOrNull()
            // The sorted set removes duplicate minutes and orders them; minutes 5, 6 and 8 give
            // [5,7) and [8,9).
            if (last != null && last.b == m) {
                out[out.lastIndex] = Seg(last.a, m + 1, "walk")
            } else {
                out.add(Seg(m, m + 1, "walk"))
            }
        }
        return out
    }

    /** sit = stationary runs lasting 60–240 min, summed. */
    fun sitMinutes(motion: List<Seg>): Int =
        motion.sumOf { seg ->
            val dur = seg.b - seg.a
            // Both ends are inclusive; a 59- or 241-minute stationary run adds nothing.
            if (seg.k == "stationary" && dur in 60..240) dur else 0
        }

    /** Spread [total] steps evenly across [len] minutes from [startMinute],
     *  capped at 250 per minute. */
    fun spread(total: Int, startMinute: Int, len: Int): List<Pt> {
        if (total <= 0 || len <= 0) return emptyList()
        val share = total / len
        var rem = total % len
        return (0 until len).mapNotNull { i ->
            val v = minOf(250, share + if (rem-- > 0) 1 else 0)
            if (v > 0) Pt(startMinute + i, v) else null
        }
    }
}
