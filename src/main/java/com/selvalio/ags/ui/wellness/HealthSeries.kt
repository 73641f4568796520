package com.selvalio.ags.ui.wellness

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds `health_series` JSON objects:
 *
 *   { metric, source, interval_seconds, points: [ {start, end, value, client_id, kind?} ] }
 *
 * Timestamps are ISO-8601 with a numeric offset ("yyyy-MM-dd'T'HH:mm:ssXXX"), rendered in
 * the caller-supplied zone.
 */
object HealthSeries {

    // Metric names this client can produce.
    const val METRIC_STEPS = "steps"
    const val METRIC_SIT = "sit"
    const val METRIC_EYE = "eye_rest"

    // Secondary metrics.
    const val METRIC_BRISK = "brisk_minutes"
    const val METRIC_DISTANCE = "distance_m"
    const val METRIC_KCAL = "active_kcal"
    const val METRIC_WORKOUT = "workout"
    /**
     * METRIC_WORKOUT is not part of this set.
     */
    val SECONDARY_METRICS = setOf(METRIC_BRISK, METRIC_DISTANCE, METRIC_KCAL)

    const val SOURCE_HC = "health_connect"
    const val SOURCE_HK = "healthkit"
    const val SOURCE_PHONE = "phone"

    /** Candidate bucket intervals. */
    val COUNT_INTERVALS_MIN = listOf(1, 5, 15, 60) // minutes, finest → coarsest

    /** Candidate intervals without the 60-minute step. */
    val HC_DAY_INTERVALS_MIN = listOf(1, 5, 15)

    /**
     * sha256("metric|source|start|end|deviceId") as lowercase hex — stable client_id that
     * includes the authoring device.
     */
    fun clientId(metric: String, source: String, start: String, end: String, deviceId: String): String {
        // The id hashes the rendered start and end strings, so the same instant rendered in
        // another zone gives a different client_id.
        val raw = "$metric|$source|$start|$end|$deviceId"
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** Sum-discipline gate: do per-interval values agree with the day total within [tolerance]? */
    fun sumMatches(values: List<Int>, total: Int, tolerance: Double = 0.10): Boolean {
        // Dividing by at least 1 keeps a zero total from dividing by zero. Values summing to 1080
        // against a total of 1000 give 0.08, which passes.
        val delta = kotlin.math.abs(values.sum() - total).toDouble() / maxOf(total, 1)
        return delta <= tolerance
    }

    /**
     * First candidate whose values agree with [total] within 10%. If none agree, return the
     * last candidate's interval; null when there are no candidates.
     */
    fun pickInterval(total: Int, candidates: List<Pair<Int, List<Int>>>): Int? {
        // Candidates are tried in list order, so a finest-first list returns the finest interval
        // that matches.
        for ((sec, values) in candidates) if (sumMatches(values, total)) return sec
        // Falls back to the last candidate even though its sum did not match.
        return candidates.lastOrNull()?.first
    }

    /** Health data wins whenever its day step count is >= the phone sensor's. */
    fun healthWins(phone: Int, health: Int): Boolean = health >= phone

    /** Best-coverage step count: the greater of the phone and health day totals. */
    fun bestSteps(phone: Int, health: Int): Int = maxOf(phone, health)

    /**
     * The source whose channel the steps series should follow. Reduces to [healthWins]:
     * "health_connect" when it wins, otherwise "phone".
     */
    fun winningSource(phone: Int, health: Int): String =
        if (healthWins(phone, health)) SOURCE_HC else SOURCE_PHONE

    /**
     * Normalise hourly steps to exactly 24 non-negative entries. Floors negatives to 0 and
     * zeroes every hour whose start is at or after [rangeEndMs].
     */
    fun clampHourly(hours: List<Int>, dayStartMs: Long, rangeEndMs: Long): List<Int> {
        // Missing hours are padded with 0, and entries past index 23 are dropped.
        val out = IntArray(24) { h -> (hours.getOrElse(h) { 0 }).coerceAtLeast(0) }
        // An hour survives only if it starts before rangeEndMs. With the range ending at 14:30
        // past dayStart, hour 14 keeps its value and hours 15 onward become 0.
        for (h in 0 until 24) if (dayStartMs + h * 3_600_000L >= rangeEndMs) out[h] = 0
        return out.toList()
    }

    fun iso(ms: Long, zone: ZoneId): String = isoFmt.format(Instant.ofEpochMilli(ms).atZone(zone))
    /**
     * XXX renders the offset as +07:00, or as Z at zero offset.
     */
    private val isoFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    data class Bucket(val startMs: Long, val endMs: Long, val value: Int, val kind: String? = null)

    /** Build one series with a point per bucket; null if [buckets] is empty. */
    fun buildSeries(metric: String, source: String, intervalSeconds: Int,
                    buckets: List<Bucket>, deviceId: String,
                    zone: ZoneId): JSONObject? {
        // buildStepsSeries relies on this null, and its !! throws on an empty list.
        if (buckets.isEmpty()) return null
        val arr = JSONArray()
        for (b in buckets) {
            val s = iso(b.startMs, zone)
            val e = iso(b.endMs, zone)
            val p = JSONObject().put("start", s).put("end", e).put("value", b.value)
                .put("client_id", clientId(metric, source, s, e, deviceId))
            // kind is omitted entirely when null or empty, never written as an empty string.
            if (!b.kind.isNullOrEmpty()) p.put("kind", b.kind)
            arr.put(p)
        }
        return JSONObject().put("metric", metric).put("source", source)
            .put("interval_seconds", intervalSeconds).put("points", arr)
    }

    /** Steps series built from the given buckets; [buckets] must not be empty. */
    fun buildStepsSeries(source: String, intervalSeconds: Int, buckets: List<Bucket>,
                         deviceId: String, zone: ZoneId): JSONObject = buildSeries(
            METRIC_STEPS, source, intervalSeconds, buckets, deviceId, zone)!!

    /**
     * Discrete-event series with interval_seconds == 0: each event becomes its own point.
     * Returns null when there are no events.
     */
    fun buildEventSeries(metric: String, source: String, events: List<Bucket>,
                         deviceId: String, zone: ZoneId): JSONObject? =
        buildSeries(metric, source, 0, events, deviceId, zone)

    /** Sums per-minute steps into buckets of [intervalMinutes], up to [rangeEndMs]. */
    fun bucketsFromMinutes(minuteSteps: Map<Int, Int>, dayStartMs: Long, rangeEndMs: Long,
                           intervalMinutes: Int): List<Bucket> {
        // A range ending at or before dayStartMs yields no buckets.
        val endMin = ((rangeEndMs - dayStartMs) / 60_000L).toInt().coerceAtLeast(0)
        val out = ArrayList<Bucket>()
        var m = 0
        while (m < endMin) {
            // The last bucket is cut at the range end. 90 minutes at a 60-minute interval gives
            // [0,60) and [60,90).
            val next = minOf(m + intervalMinutes, endMin)
            var v = 0
            for (minute in m until next) v += minuteSteps[minute] ?: 0
            out.add(Bucket(dayStartMs + m * 60_000L, dayStartMs + next * 60_000L, v))
            m = next
        }
        return out
    }

    /** One bucket per hour from [dayStartMs], the last one cut at [rangeEndMs]. */
    fun bucketsFromHourly(dayStartMs: Long, hourly: List<Int>, rangeEndMs: Long): List<Bucket> {
        val out = ArrayList<Bucket>()
        for (h in hourly.indices) {
            val a = dayStartMs + h * 3_600_000L
            if (a >= rangeEndMs) break
            val b = minOf(a + 3_600_000L, rangeEndMs)
            if (b > a) out.add(Bucket(a, b, hourly.getOrElse(h) { 0 }))
        }
        return out
    }

    /** Buckets with a positive value; the input unchanged when none has one. */
    fun keepAvailable(buckets: List<Bucket>): List<Bucket> =
        buckets.filter { it.value > 0 }.ifEmpty { buckets }

    /**
     * Prefers the Health Connect buckets when any of them has a positive value, otherwise
     * the non-empty phone buckets; null when neither is usable. Never mixes the two.
     */
    fun preferHcBuckets(hc: List<Bucket>?, phone: List<Bucket>?): List<Bucket>? {
        // keepAvailable can hand back an all-zero list, so the any check is still needed to fall
        // through to phone.
        val preferred = hc?.let { keepAvailable(it) }?.takeIf { list -> list.any { it.value > 0 } }
        if (preferred != null) return preferred
        // Unlike the HC branch, an all-zero phone list is accepted as long as it is non-empty.
        return phone?.let { keepAvailable(it) }?.takeIf { it.isNotEmpty() }
    }

    /**
     * Spreads [total] evenly over buckets of [minutes] between [dayStartMs] and [rangeEndMs];
     * the remainder goes one each to the earliest buckets. Empty for non-positive input.
     */
    fun mockEvenBuckets(dayStartMs: Long, rangeEndMs: Long, minutes: Int, total: Int): List<Bucket> {
        if (rangeEndMs <= dayStartMs || minutes <= 0 || total <= 0) return emptyList()
        val step = minutes * 60_000L
        // This is ceiling division. 90 minutes at a 60-minute step gives n = 2, and a total of 5
        // then splits as base 2 with remainder 1, giving buckets of 3 and 2.
        val n = ((rangeEndMs - dayStartMs + step - 1L) / step).toInt().coerceAtLeast(1)
        val base = total / n
        var rem = total - base * n
        val out = ArrayList<Bucket>(n)
        var t = dayStartMs
        while (t < rangeEndMs) {
            val end = minOf(t + step, rangeEndMs)
            // When total is smaller than n, the trailing buckets get 0 and are left out.
            val v = base + if (rem > 0) 1 else 0
            if (rem > 0) rem--
            if (v > 0 && end > t) out.add(Bucket(t, end, v))
            t = end
        }
        return out
    }

    /**
     * Tries each interval in [intervals] order and returns the first series whose
     * (de-phantomed) values agree with [total] within 10% ([sumMatches]). When none agree,
     * returns null if [requireSumMatch], otherwise the series of the last non-empty interval.
     * Null when [total] <= 0 or every bucket read comes back empty.
     */
    fun pickBucketSeries(metric: String, source: String, total: Int,
                         build: (majorMin: Int) -> List<Bucket>,
                         deviceId: String, zone: ZoneId,
                         intervals: List<Int> = COUNT_INTERVALS_MIN,
                         requireSumMatch: Boolean = false): JSONObject? {
        if (total <= 0) return null
        var coarsest: Pair<Int, List<Bucket>>? = null
        for (majorMin in intervals) {
            // Zero-value buckets are dropped before the sum check. A read with only zeros is kept
            // whole and is not skipped.
            val pts = keepAvailable(build(majorMin))
            if (pts.isEmpty()) continue
            // Overwritten on each non-empty interval, so it ends as the last one tried, stored in
            // seconds.
            coarsest = majorMin * 60 to pts
            if (sumMatches(pts.map { it.value }, total)) {
                return buildSeries(metric, source, majorMin * 60, pts, deviceId, zone)
            }
        }
        if (requireSumMatch) return null
        val pick = coarsest ?: return null
        if (pick.second.isEmpty()) return null
        return buildSeries(metric, source, pick.first, pick.second, deviceId, zone)
    }

    /** "nSeries=N points=M [metric:points,…]" summary of a built series array. */
    fun seriesDiag(series: org.json.JSONArray): String {
        var points = 0
        val parts = (0 until series.length()).map { i ->
            val s = series.getJSONObject(i)
            // A series without a points array counts as 0 points.
            val pn = s.optJSONArray("points")?.length() ?: 0
            points += pn
            "${s.optString("metric")}:$pn"
        }
        return "nSeries=${series.length()} points=$points [${parts.joinToString(",")}]"
    }

    /** Lookback floor for upload scans: the day key two days before [nowMs]. */
    fun pendingFloorKey(nowMs: Long = System.currentTimeMillis()): String =
        HealthMath.dayKey(nowMs - TimeUnit.DAYS.toMillis(2))
}
