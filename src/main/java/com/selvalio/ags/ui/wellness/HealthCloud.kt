package com.selvalio.ags.ui.wellness

import android.content.Context
import android.util.Log
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.DeviceId
import com.selvalio.ags.util.str
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The wellness cloud: step snapshots, history, rank and profile, sent over
 * the app's signed-in session.
 */
class HealthCloud(private val ctx: Context, private val session: AGSSession) {

    /** One cloud history day. */
    class CloudDay(
            val date: String,
            val steps: Int,
            val briskMinutes: Int,
            val heartPercent: Double,
    )

    /** The server's last snapshot reply, saved per account. */
    data class ServerReply(
            val healthDay: String,
            val steps: Int,
            val brisk: Int,
            val sit: Int,
            val heart: Int,
            val stepGoal: Int,
            val briskGoal: Int,
    )

    /** Your dua-top rank for a day (server `GET api/app/health/rank`). */
    data class RankInfo(
            val duaTop: Boolean,
            val rank: Int?,
            val total: Int,
            val top1: Int,
    )

    /** What a successful `POST api/app/health/snapshot` hands back. */
    data class SnapshotResult(
            val steps: Int,
            val brisk: Int,
            val sit: Int,
            val heart: Int,
            val stepGoal: Int,
            val briskGoal: Int,
            val note: String, // outcome of the desktop copy
    )

    /**
     * Sends this day's snapshot (phone clock steps, Health Connect minutes,
     * motion runs) gzipped to the server, then a copy to the desktop host.
     * Null when the user has not consented to sending.
     */
    suspend fun sendSnapshot(hostDeviceId: String? = null): SnapshotResult? {
        val user = session.user.value
        val webid = user?.id.orEmpty()
        /**
         * Consent is stored per account as 1 in the ags_health preferences. With no account there
         * is no consent, so nothing is sent.
         */
        val consented = webid.isNotEmpty() &&
                ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE).getInt(consentKey(webid), 0) == 1
        if (!shouldQuery(consented)) return null

        val now = System.currentTimeMillis()
        val zone = TimeZone.getDefault()
        val (dayLabel, start) = snapshotDay(now, zone)
        val startCal = Calendar.getInstance(zone).apply { timeInMillis = start }
        /**
         * When start is exactly midnight this is 0, so inTail is false and only today's log is
         * used.
         */
        val startClock = startCal.get(Calendar.HOUR_OF_DAY) * 60 + startCal.get(Calendar.MINUTE)
        val nowCal = Calendar.getInstance(zone).apply { timeInMillis = now }
        val nowClock = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE)
        // Before the day's start clock the window still covers the previous day's tail
        val inTail = nowClock < startClock
        val snap = MinuteLog.snapshot(ctx, now)
        val y = if (inTail) MinuteLog.loadDay(ctx, dayLabel) else emptyMap<Int, Int>() to emptySet<Int>()
        val yRuns: List<ActivityMath.Run> =
                if (inTail) ActivityMath.runs(y.first, y.second, 1439) else emptyList()
        val phone = windowPoints(y.first, snap.first, startClock, inTail)
        val runs = windowRuns(yRuns,
                ActivityMath.runs(snap.first, snap.second, snap.third), startClock, inTail)

        val healthMinutes = HashMap<Int, Int>()
        if (HealthConnectBridge.hasAllPermissions(ctx)) {
            // One-minute buckets first; fall back to five-minute buckets
            var span = 1
            var buckets = HealthConnectBridge.stepBuckets(ctx, start, now, 1)
            if (buckets == null) {
                buckets = HealthConnectBridge.stepBuckets(ctx, start, now, 5)
                span = 5
            }
            // Minutes after nowMinute get no share, so a bucket still in progress puts its whole
            // value on the minutes already passed.
            val nowMinute = ((now - start) / 60_000L).toInt()
            buckets?.forEach { bucket ->
                val bucketMinute = ((bucket.startMs - start) / 60_000L).toInt()
                // putIfAbsent keeps the first bucket's share when buckets overlap a minute. If
                // both bucket queries return null, no health minutes are sent.
                for ((m, v) in spreadMinutes(bucketMinute, span, bucket.value, nowMinute)) {
                    healthMinutes.putIfAbsent(m, v)
                }
            }
        }

        /**
         * The points and runs above are already re-keyed to the window, so windowed = true stops
         * buildSnapshot from shifting them again. Consent was checked above, hence true.
         */
        val json = buildSnapshot(now, zone, phone, healthMinutes, runs,
                DeviceId.current(ctx), "191", true, windowed = true) ?: return null
        val zipped = gzipBytes(json.toString().toByteArray(Charsets.UTF_8))

        return postSnapshot(zipped).let { j ->
            // This is always true here, since consent needs a non-empty webid. The reply is stored
            // under that account's key for visibleReply.
            if (webid.isNotEmpty()) {
                val reply = ServerReply(
                        healthDay = j.optString("health_day"),
                        steps = j.optInt("steps"),
                        brisk = j.optInt("brisk_minutes"),
                        sit = j.optInt("sit_minutes"),
                        heart = j.optInt("heart_percent"),
                        stepGoal = j.optInt("step_goal"),
                        briskGoal = j.optInt("brisk_goal"),
                )
                ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE).edit()
                        .putString(replyKey(webid), encodeReply(reply)).apply()
            }
            // The desktop copy runs only after the reply is saved. Its network failures become
            // COPY_OFFLINE, so they never undo a successful upload.
            SnapshotResult(
                    steps = j.optInt("steps"),
                    brisk = j.optInt("brisk_minutes"),
                    sit = j.optInt("sit_minutes"),
                    heart = j.optInt("heart_percent"),
                    stepGoal = j.optInt("step_goal"),
                    briskGoal = j.optInt("brisk_goal"),
                    note = postCopy(zipped, j.optString("health_day"), DeviceId.current(ctx), j, hostDeviceId),
            )
        }
    }

    /**
     * POSTs a gzipped snapshot to `api/app/health/snapshot`. A code other than 200, or a missing
     * "ok", throws with the server's "error" text, or else a fallback naming the code. A body that
     * is not JSON also throws here, from the JSONObject constructor.
     */
    private fun postSnapshot(zipped: ByteArray): JSONObject {
        val http = session.http
        val req = http.authorizedBuilder(AGSAuthConfig.endpoint(ctx, "api/app/health/snapshot"))
                .post(zipped.toRequestBody("application/gzip".toMediaType()))
                .build()
        return http.client.newCall(req).execute().use { resp ->
            val j = JSONObject(resp.body?.string().orEmpty())
            if (!(resp.code == 200 && j.optBoolean("ok"))) {
                throw Exception(str(j, "error").ifEmpty { "máy chủ trả lỗi ${resp.code}" })
            }
            j
        }
    }

    /** One source's steps on one day: minute points (minute of day → steps) and motion runs. */
    data class SourceDayData(
            val source: HealthSource,
            val day: String,
            val points: Map<Int, Int>,
            val runs: List<ActivityMath.Run>,
    ) {
        val steps: Int get() = points.values.sum()
    }

    /** The phone's minute log, or Health Connect (read only with consent ≥ 1), for [day]. */
    suspend fun collectSourceDay(source: HealthSource, day: String, consent: Int): SourceDayData {
        if (source == HealthSource.Health) {
            val points = if (consent >= 1) HealthConnectBridge.dayPointsFor(ctx, day).points else emptyMap()
            val walks = HealthSend.derivedWalk(points.map { (m, v) -> HealthSend.Pt(m, v) })
            return SourceDayData(source, day, points, walks.map { ActivityMath.Run(true, it.a, it.b) })
        }
        val now = System.currentTimeMillis()
        return if (day == snapshotDay(now).first) {
            val (steps, seen, nowMin) = MinuteLog.snapshot(ctx, now)
            SourceDayData(source, day, steps, ActivityMath.runs(steps, seen, nowMin))
        } else {
            val (steps, seen) = MinuteLog.loadDay(ctx, day)
            SourceDayData(source, day, steps, ActivityMath.runs(steps, seen, 1439))
        }
    }

    /**
     * Sends [day] once per source that has steps (phone, then Health Connect), each as its own
     * snapshot, keeps each reply and the sensor value sent, and folds the results into one outcome.
     */
    suspend fun sendBoth(day: String, hostDeviceId: String? = null,
                         webid: String = session.user.value?.id.orEmpty()): HealthSend.SendOutcome {
        val consent = consentLevel(ctx, webid)
        val data = HealthSource.all.associateWith { collectSourceDay(it, day, consent) }
        val plan = HealthSend.sendPlan(data.getValue(HealthSource.Phone).steps > 0, data.getValue(HealthSource.Health).steps > 0)
        val sources = (plan as? HealthSend.SendPlan.Gui)?.sources ?: return HealthSend.outcome(emptyList())
        val sp = ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE)
        return HealthSend.outcome(sources.map { src ->
            val d = data.getValue(src)
            runCatching {
                // A moment inside [day], so the snapshot is labelled with that day.
                val zone = TimeZone.getDefault()
                val start = java.time.LocalDate.parse(day).atStartOfDay(zone.toZoneId()).toInstant().toEpochMilli()
                val at = minOf(System.currentTimeMillis(), start + 86_399_000L)
                val phone = if (src == HealthSource.Phone) d.points else emptyMap()
                val health = if (src == HealthSource.Health) d.points else emptyMap()
                val json = buildSnapshot(at, zone, phone, health, d.runs, DeviceId.current(ctx), "191",
                        webid.isNotEmpty() && canSendSteps(ctx, webid), windowed = true)
                        ?: throw Exception("chưa đồng ý gửi dữ liệu")
                val zipped = gzipBytes(json.toString().toByteArray(Charsets.UTF_8))
                val j = postSnapshot(zipped)
                sp.edit().putString(HealthSend.replyKey(webid, src, day), j.toString())
                        .putInt(HealthSend.sentSensorKey(webid, src, day), d.steps).apply()
                postCopy(zipped, j.optString("health_day", day), DeviceId.current(ctx), j, hostDeviceId)
                HealthSend.SendResult(src, true, null)
            }.getOrElse { HealthSend.SendResult(src, false, it.message) }
        })
    }

    /** The wellness profile kept by the server (`GET api/app/health/profile`). */
    data class ProfileInfo(
            val birthYear: Int,
            val heightCm: Int,
            val weightKg: Int,
            val duaTop: Boolean,
            val gender: String,
            val birthday: String,
    )

    /** Reads the server profile; its Đua top choice becomes the local one. */
    fun fetchProfile(): ProfileInfo {
        val j = call("GET", "api/app/health/profile")
        val p = j.optJSONObject("profile") ?: j
        if (p.has("dua_top")) HealthProfile.setDuaTop(ctx, p.optBoolean("dua_top"))
        return ProfileInfo(p.optInt("birth_year"), p.optInt("height_cm"), p.optInt("weight_kg"),
                p.optBoolean("dua_top"), str(p, "gender"), str(p, "birthday"))
    }

    /** Posts the same gzipped snapshot to the desktop host; returns the note to show. */
    private fun postCopy(zipped: ByteArray, day: String, deviceId: String, j: JSONObject,
                         hostDeviceId: String?): String {
        // A missing or invalid host id skips the request and reports the copy as offline.
        val path = copyPath(hostDeviceId) ?: return COPY_OFFLINE
        // The copy carries the server's sha256, match, rescue and kid values as headers. Absent
        // values are sent as empty strings.
        val req = session.http.authorizedBuilder(AGSAuthConfig.endpoint(ctx, path))
                .post(zipped.toRequestBody("application/gzip".toMediaType()))
                .header("X-Health-Day", day)
                .header("X-Health-Device", deviceId)
                .header("X-Health-Sha256", j.optString("sha256"))
                .header("X-Health-Match", j.optString("match_code"))
                .header("X-Health-Rescue", j.optString("rescue_code"))
                .header("X-Health-Kid", j.opt("kid")?.toString().orEmpty())
                .build()
        // Any exception from the call, or any code other than 200, gives COPY_OFFLINE.
        return runCatching {
            session.http.client.newCall(req).execute().use { resp ->
                if (resp.code == 200) "Đã gửi" else COPY_OFFLINE
            }
        }.getOrDefault(COPY_OFFLINE)
    }

    /** Cloud history days from `GET api/app/health/days`, in reverse of the server's order. */
    fun history(): List<CloudDay> {
        // A missing "days" array gives an empty list. call itself throws when the request fails.
        val days = call("GET", "api/app/health/days").optJSONArray("days") ?: return emptyList()
        return (0 until days.length()).mapNotNull { i ->
            val o = days.optJSONObject(i) ?: return@mapNotNull null
            val date = str(o, "date")
            // Days without a date are skipped, and missing counts read as 0.
            if (date.isEmpty()) return@mapNotNull null
            CloudDay(date, o.optInt("steps"), o.optInt("brisk_minutes"),
                    o.optDouble("heart_percent", 0.0))
        }.reversed()
    }

    /** Your rank for [day]; null when the request fails. */
    fun fetchRank(day: String): RankInfo? = try {
        val j = call("GET", rankPath(day))
        // A missing or non-positive rank becomes null. Every failure, including a rejected
        // request, yields null rather than throwing.
        val rank = j.optInt("rank", 0)
        RankInfo(j.optBoolean("dua_top", false), rank.takeIf { it > 0 },
                j.optInt("total", 0), j.optInt("top1_buoc", 0))
    } catch (_: Throwable) {
        null
    }

    /** PUT my wellness profile; throws when the server refuses it. */
    fun uploadProfile() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val birthday = HealthProfile.birthdayMs(ctx)
        // Without a saved birthday, the birth year is estimated as the current year minus the age.
        val birthYear = birthday?.let { Calendar.getInstance().apply { timeInMillis = it }.get(Calendar.YEAR) }
                ?: (year - HealthProfile.age(ctx))
        val body = JSONObject()
                .put("birth_year", birthYear)
                .put("height_cm", HealthProfile.heightCm(ctx))
                .put("weight_kg", HealthProfile.weightKg(ctx))
                .put("dua_top", HealthProfile.duaTop(ctx))
        if (birthday != null) body.put("birthday", HealthMath.dayKey(birthday))
        val gender = HealthProfile.gender(ctx)
        if (gender.isNotEmpty()) body.put("gender", gender)
        call("PUT", "api/app/health/profile", body)
    }

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val http = session.http
        val b = http.authorizedBuilder(AGSAuthConfig.endpoint(ctx, path))
        // Methods other than GET always send a JSON body, an empty object when none is given.
        if (method == "GET") b.get() else b.method(method,
                (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        return http.client.newCall(b.build()).execute().use { resp ->
            val j = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrDefault(JSONObject())
            // Log server-side rejections for debugging
            if (j.has("rejected")) Log.d(TAG, "$method $path rejected=${j.opt("rejected")}")
            // An unreadable body parses as an empty object, so it fails the "ok" check and throws
            // with the status code.
            if (!(resp.code == 200 && j.optBoolean("ok", false))) {
                throw Exception(str(j, "error").ifEmpty { "máy chủ trả lỗi ${resp.code}" })
            }
            j
        }
    }

    companion object {
        const val COPY_OFFLINE =
                "Máy tính đang tắt nên chưa lưu bản sao. Muốn giữ bản sao thì mở AGS trên máy tính rồi bấm gửi lại."
        const val SNAPSHOT_SCHEMA = 1
        private const val TAG = "ags.health"

        fun consentKey(webid: String): String = "ags.health.sendConsent.$webid"

        /** The account's consent to sending: 0 none, 1 steps may be sent. */
        fun consentLevel(ctx: Context, webid: String): Int =
                ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE).getInt(consentKey(webid), 0)

        fun canSendSteps(ctx: Context, webid: String): Boolean = consentLevel(ctx, webid) >= 1

        /** The sensor value last sent for [source] on [day], or null when nothing was sent. */
        fun lastSentSensor(ctx: Context, webid: String, source: HealthSource, day: String): Int? {
            val sp = ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE)
            val k = HealthSend.sentSensorKey(webid, source, day)
            return if (sp.contains(k)) sp.getInt(k, 0) else null
        }

        fun replyKey(webid: String): String = "ags.health.serverReply.$webid"

        fun encodeReply(r: ServerReply): String = JSONObject()
                .put("health_day", r.healthDay)
                .put("steps", r.steps)
                .put("brisk_minutes", r.brisk)
                .put("sit_minutes", r.sit)
                .put("heart_percent", r.heart)
                .put("step_goal", r.stepGoal)
                .put("brisk_goal", r.briskGoal)
                .toString()

        fun decodeReply(raw: String?): ServerReply? {
            if (raw.isNullOrBlank()) return null
            // Blank input, unparseable input or input without health_day gives null.
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            val day = o.optString("health_day")
            if (day.isEmpty()) return null
            return ServerReply(day, o.optInt("steps"), o.optInt("brisk_minutes"), o.optInt("sit_minutes"),
                    o.optInt("heart_percent"), o.optInt("step_goal"), o.optInt("brisk_goal"))
        }

        /** The saved reply, only when signed in and it belongs to the open day. */
        fun visibleReply(saved: ServerReply?, openDay: String, webid: String): ServerReply? =
                if (webid.isNotEmpty() && saved != null && saved.healthDay == openDay) saved else null

        fun shouldQuery(consented: Boolean): Boolean = consented

        fun rankPath(day: String): String = "api/app/health/rank?day=$day"

        /** Spreads a bucket's value over its minutes (remainder on the first),
         * cut at [nowMinute] and kept inside the day. */
        fun spreadMinutes(startMinute: Int, span: Int, value: Int, nowMinute: Int = 1439): Map<Int, Int> {
            // Example: startMinute 10, span 5, value 12 gives end 14, n 5, base 2, extra 2, so
            // minute 10 gets 4 and minutes 11–14 get 2 each. With nowMinute 12 the end is 12, so
            // minutes 10–12 get 4 each. A span below 1 counts as 1. Shares that land outside
            // 0..1439, or that are zero, are not kept.
            val end = minOf(maxOf(span, 1) + startMinute - 1, nowMinute)
            if (end < startMinute) return emptyMap()
            val n = end - startMinute + 1
            val base = value / n
            val extra = value % n
            val out = LinkedHashMap<Int, Int>()
            for (i in 0 until n) {
                val m = startMinute + i
                val v = (if (i == 0) extra else 0) + base
                if (m in 0..1439 && v > 0) out[m] = v
            }
            return out
        }

        /** The local day label (yyyy-MM-dd) and its midnight in ms. */
        fun snapshotDay(now: Long, zone: TimeZone = TimeZone.getDefault()): Pair<String, Long> {
            val c = Calendar.getInstance(zone)
            c.timeInMillis = now
            c.set(Calendar.HOUR_OF_DAY, 0)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            format.timeZone = zone
            return format.format(Date(c.timeInMillis)) to c.timeInMillis
        }

        /** Phone clock steps re-keyed to minutes since [dayStartMinute]. In the
         * tail, yesterday's minutes from [dayStartMinute] come first and today's
         * earlier minutes follow at 1440 − dayStartMinute + slot. */
        fun windowPoints(yesterday: Map<Int, Int>, today: Map<Int, Int>,
                         dayStartMinute: Int, inTail: Boolean): Map<Int, Int> {
            val out = HashMap<Int, Int>()
            // first writer wins; only positive values inside the day
            fun put(min: Int, v: Int) { if (v > 0 && min in 0..1439) out.putIfAbsent(min, v) }
            if (inTail) {
                // Example with dayStartMinute 300: yesterday's slot 1000 becomes 700, and today's
                // slot 100 becomes 1440 − 300 + 100 = 1240. Yesterday is written first, so on a
                // clash its value stays.
                for ((slot, v) in yesterday) if (slot >= dayStartMinute) put(slot - dayStartMinute, v)
                for ((slot, v) in today) if (slot < dayStartMinute) put(1440 - dayStartMinute + slot, v)
            } else {
                for ((slot, v) in today) if (slot >= dayStartMinute) put(slot - dayStartMinute, v)
            }
            return out
        }

        /** The motion twin of [windowPoints]: runs clipped to the window and
         * shifted onto the same grid. */
        fun windowRuns(yesterday: List<ActivityMath.Run>, today: List<ActivityMath.Run>,
                       dayStartMinute: Int, inTail: Boolean): List<ActivityMath.Run> {
            val out = ArrayList<ActivityMath.Run>()
            fun clip(r: ActivityMath.Run, from: Int, to: Int, shift: Int) {
                // Runs are clipped to [from, to) and dropped when nothing is left.
                val a = maxOf(r.start, from); val b = minOf(r.end, to)
                if (b > a) out += ActivityMath.Run(r.active, a + shift, b + shift)
            }
            if (inTail) {
                for (r in yesterday) clip(r, dayStartMinute, 1440, -dayStartMinute)
                for (r in today) clip(r, 0, dayStartMinute, 1440 - dayStartMinute)
            } else {
                for (r in today) clip(r, dayStartMinute, 1440, -dayStartMinute)
            }
            return out
        }

        /** One local day's clock steps as the shipped points array (minute keys
         * clipped to the day; non-positives skipped). */
        fun snapshotPoints(points: Map<Int, Int>, dayStartMinute: Int, inTail: Boolean = false): JSONArray {
            val arr = JSONArray()
            var prev = -1
            for ((min, v) in points.toSortedMap()) {
                if (v <= 0) continue
                val h = if (inTail) {
                    if (min >= dayStartMinute) continue
                    min + (1440 - dayStartMinute)
                } else {
                    if (min < dayStartMinute) continue
                    min - dayStartMinute
                }
                // Keys are sorted and every kept key gets the same shift, so h rises. prev drops
                // any repeat, which keeps "m" strictly ascending. In the tail only minutes before
                // the start clock are kept, and they move after yesterday's part.
                if (h !in 0..1439 || h <= prev) continue
                prev = h
                arr.put(JSONObject().put("m", h).put("v", v))
            }
            return arr
        }

        /** Activity runs as `a`/`b`/`k` motion rows, clipped to the day and coalesced. */
        fun snapshotMotion(runs: List<ActivityMath.Run>, dayStartMinute: Int, inTail: Boolean): JSONArray {
            val raw = ArrayList<Triple<Int, Int, String>>()
            for (r in runs) {
                if (r.end <= r.start) continue
                // Rows are half-open [a, b), so b may be 1440 while a is at most 1439. In the tail
                // only the part before the start clock is kept, shifted by 1440 − dayStartMinute.
                // Example with start 300: run 100–200 becomes 1240–1340.
                var a = if (inTail) r.start else maxOf(r.start, dayStartMinute)
                val b = if (inTail) minOf(r.end, dayStartMinute) else r.end
                if (b <= a) continue
                a = if (inTail) 1440 - dayStartMinute + a else a - dayStartMinute
                val bb = if (inTail) 1440 - dayStartMinute + b else b - dayStartMinute
                if (a < 0 || bb <= a || a > 1439 || bb > 1440) continue
                raw += Triple(a, bb, if (r.active) "walk" else "stationary")
            }
            return JSONArray().apply {
                for ((a, b, k) in coalesceMotion(raw)) put(JSONObject().put("a", a).put("b", b).put("k", k))
            }
        }

        /**
         * Sort, clip overlaps, drop the degenerate, coalesce same-kind
         * neighbours, then cap at 400 rows: the shortest span that touches a
         * neighbour is merged into it; when none touches, the shortest span
         * is dropped.
         */
        fun coalesceMotion(raw: List<Triple<Int, Int, String>>): List<Triple<Int, Int, String>> {
            val spans = raw.filter { it.second > it.first }.sortedWith(compareBy({ it.first }, { it.second }))
            // overlap clip: each span starts no earlier than the previous kept end
            val clipped = ArrayList<Triple<Int, Int, String>>()
            // Spans are sorted by start, so each kept span begins at or after the last kept end.
            // floorEdge only grows, since a kept span needs b0 > a >= floorEdge. Example: (10,20)
            // then (15,30) are kept as (10,20) and (20,30).
            var floorEdge = 0
            for ((a0, b0, k) in spans) {
                val a = maxOf(a0, floorEdge)
                if (b0 <= a || a > 1439 || b0 > 1440) continue
                clipped += Triple(a, b0, k); floorEdge = b0
            }
            val list = ArrayList(clipped)
            // coalesce same-kind touching spans
            var i = 0; while (i < list.size) {
                val prev = if (i > 0) list[i - 1] else null
                if (prev != null && prev.third == list[i].third && prev.second == list[i].first) {
                    list[i - 1] = Triple(prev.first, list[i].second, prev.third); list.removeAt(i) } else i++ }
            fun dur(t: Triple<Int, Int, String>) = t.second - t.first
            // Each pass removes one row, so the loop always ends. The shortest row touching a
            // neighbour merges into it and takes that neighbour's kind, with the right neighbour
            // tried first. Only when no rows touch is the shortest row dropped, which leaves a
            // gap. Ties go to the earliest row.
            while (list.size > 400) {
                var idx = -1
                for (n in 0 until list.size) {
                    val touches = (n + 1 < list.size && list[n + 1].first == list[n].second) ||
                            (n > 0 && list[n].first == list[n - 1].second)
                    if (touches && (idx < 0 || dur(list[n]) < dur(list[idx]))) idx = n
                }
                if (idx < 0) {
                    var drop = 0
                    for (n in 1 until list.size) if (dur(list[n]) < dur(list[drop])) drop = n
                    list.removeAt(drop)
                    continue
                }
                val into = if (idx + 1 < list.size && list[idx + 1].first == list[idx].second) idx + 1 else idx - 1
                val lo = minOf(idx, into); val hi = maxOf(idx, into)
                val merged = Triple(list[lo].first, list[hi].second, list[into].third)
                list.removeAt(hi); list.removeAt(lo); list.add(lo, merged)
            }
            return list
        }

        /** The desktop copy path for a valid host id, else null. */
        fun copyPath(hostDeviceId: String?): String? {
            // Only 1–64 letters, digits, dots, underscores and hyphens are placed into the path,
            // so the id is inserted without escaping.
            if (!hostDeviceId.isNullOrBlank() && Regex("^[A-Za-z0-9._-]{1,64}$").matches(hostDeviceId)) {
                return "api/app/host/$hostDeviceId/api/health/snapshot-copy"
            }
            return null
        }

        fun gzipBytes(raw: ByteArray): ByteArray = ByteArrayOutputStream().use { bos ->
            GZIPOutputStream(bos).use { it.write(raw) }
            bos.toByteArray()
        }

        /** The snapshot payload; null without consent. */
        fun buildSnapshot(now: Long, zone: TimeZone, phoneClock: Map<Int, Int>,
                          healthMinutes: Map<Int, Int>, runs: List<ActivityMath.Run>,
                          deviceId: String, appBuild: String, consented: Boolean,
                          healthIntervalMin: Int = 1, windowed: Boolean = false): JSONObject? {
            if (!shouldQuery(consented)) return null
            val start = snapshotDay(now, zone).second
            val startCal = Calendar.getInstance(zone).apply { timeInMillis = start }
            val startClock = startCal.get(Calendar.HOUR_OF_DAY) * 60 + startCal.get(Calendar.MINUTE)
            val nowCal = Calendar.getInstance(zone).apply { timeInMillis = now }
            val nowClock = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE)
            val inTail = nowClock < startClock
            val captured = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone.toZoneId())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
            val day = snapshotDay(now, zone).first
            // Already-windowed input keeps its keys as they are
            val o = JSONObject()
                    .put("schema_version", SNAPSHOT_SCHEMA)
                    .put("tz", zone.id)
                    .put("captured_at", captured)
                    .put("day", day)
                    .put("device_id", deviceId)
                    .put("platform", "android")
                    .put("app_build", appBuild)
                    .put("phone_steps", snapshotPoints(phoneClock, if (windowed) 0 else startClock,
                            !windowed && inTail))
                    .put("health_steps", snapshotPoints(healthMinutes, 0, false))
                    .put("motion", snapshotMotion(runs, if (windowed) 0 else startClock, !windowed && inTail))
            // health_interval_min is sent only when it is not 1, so its absence means one-minute
            // data.
            if (healthIntervalMin != 1) o.put("health_interval_min", healthIntervalMin)
            return o
        }
    }
}
