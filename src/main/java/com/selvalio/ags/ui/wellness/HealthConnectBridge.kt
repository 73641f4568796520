/*
 * Reads steps, distance, active calories and exercise sessions from Health Connect and turns them
 * into totals, per-minute and per-hour series, a weekly list and a recent-workout list. Each
 * public reader first gets a client through clientOrNull, which prefers standIn and otherwise
 * needs the system SDK to report available. Most readers then check permissions and run the query
 * through withHcRetry, which allows two attempts and yields null or a zero default on failure.
 * load gathers today's figures into a Snapshot, writes the last seven days into DayLogStore and
 * sets the observable todaySteps, which mockSnapshot also sets.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.DeadObjectException
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Đọc dữ liệu sức khỏe qua Health Connect.
 *
 * Quyền đọc: bước chân, cự ly, calo hoạt động, phiên tập.
 */
object HealthConnectBridge {

    /**
     * epochDay is LocalDate.toEpochDay() of the local day; steps is that whole day's aggregated
     * count.
     */
    data class DaySteps(val epochDay: Long, val steps: Int)
    /**
     * startMs is epoch milliseconds of the session start; kcal is null for every Workout read from
     * Health Connect here and only set by mockSnapshot.
     */
    data class Workout(val name: String, val startMs: Long, val minutes: Int, val kcal: Int?)

    private const val TAG = "ags.health"

    /** Set of all permissions métier app cần READ. */
    val permissions: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    )

    /**
     * Only SDK_AVAILABLE and SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED map to their own values;
     * every other status code becomes Unavailable.
     */
    enum class Sdk { Available, Unavailable, UpdateRequired }

    /**
     * A non-null standIn makes this report Available without asking the system at all.
     */
    fun sdkStatus(ctx: Context): Sdk = if (standIn != null) Sdk.Available else when (HealthConnectClient.getSdkStatus(ctx)) {
        HealthConnectClient.SDK_AVAILABLE -> Sdk.Available
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Sdk.UpdateRequired
        else -> Sdk.Unavailable
    }

    /**
     * A client put in place of the system's Health Connect where there is none to bind to (the
     * tests' host, see stubs/HealthConnectStandIn); null asks the system.
     */
    @Volatile var standIn: HealthConnectClient? = null

    /**
     * Returns standIn when set; otherwise null unless the SDK is available, and null also when
     * creating the client throws.
     */
    fun clientOrNull(ctx: Context): HealthConnectClient? {
        standIn?.let { return it }
        if (sdkStatus(ctx) != Sdk.Available) return null
        // getOrCreate gets the application context so the client does not keep a shorter-lived
        // context such as an Activity.
        return try { HealthConnectClient.getOrCreate(ctx.applicationContext) } catch (_: Throwable) { null }
    }

    /**
     * Walks the whole cause chain, so a binder failure wrapped inside another exception still
     * counts; the result is only written to the log.
     */
    private fun isBinderDeath(t: Throwable?): Boolean {
        var cur: Throwable? = t
        while (cur != null) {
            if (cur is DeadObjectException) return true
            val m = cur.message.orEmpty()
            if (m.contains("binderDied", ignoreCase = true) ||
                m.contains("DeadObject", ignoreCase = true) ||
                m.contains("Connection dead", ignoreCase = true)
            ) return true
            cur = cur.cause
        }
        return false
    }

    /**
     * Runs block at most twice with a freshly looked-up client each time and returns its value on
     * the first success; returns null when both attempts fail or find no client.
     */
    private suspend fun <T> withHcRetry(ctx: Context, label: String, block: suspend (HealthConnectClient) -> T): T? {
        repeat(2) { attempt ->
            val c = clientOrNull(ctx)
            // A missing client skips to the next attempt without waiting, so two missing clients
            // end in null with no delay at all.
            if (c == null) {
                Log.d(TAG, "HC $label: client null attempt=$attempt")
                return@repeat
            }
            // The non-local return leaves withHcRetry with the block's value; runCatching only
            // sees the exception when block throws.
            runCatching { return block(c) }
                .onFailure { e ->
                    val dead = isBinderDeath(e)
                    Log.w(TAG, "HC $label fail attempt=$attempt binderDeath=$dead: ${e.javaClass.simpleName}: ${e.message}")
                    // Only the first failure waits 350 ms before retrying; a failure on the second
                    // attempt returns null at once.
                    if (attempt == 0) delay(350) else return null
                }
        }
        return null
    }

    /**
     * True only when every entry of permissions is granted; a missing client or a throwing
     * permission query gives false.
     */
    suspend fun hasAllPermissions(ctx: Context): Boolean {
        val c = clientOrNull(ctx) ?: return false
        return runCatching {
            // containsAll means one missing permission, for example exercise sessions, makes this
            // false even when steps are granted.
            c.permissionController.getGrantedPermissions().containsAll(permissions)
        }.getOrDefault(false)
    }

    /** Quyền đọc bước chân (đủ cho số bước, không cần các quyền còn lại). */
    suspend fun hasStepsPermission(ctx: Context): Boolean {
        val c = clientOrNull(ctx) ?: return false
        return runCatching {
            HealthPermission.getReadPermission(StepsRecord::class) in c.permissionController.getGrantedPermissions()
        }.getOrDefault(false)
    }

    /** Bước theo phút trong ngày (phút 0..1439 → bước) của một ngày `yyyy-MM-dd`. */
    class DayPoints(val points: Map<Int, Int>)

    /**
     * Keys are minutes since local midnight of day, values the steps in that minute; minutes with
     * zero steps are left out.
     */
    suspend fun dayPointsFor(ctx: Context, day: String, zone: ZoneId = ZoneId.systemDefault()): DayPoints {
        val start = LocalDate.parse(day).atStartOfDay(zone).toInstant().toEpochMilli()
        /**
         * The end is clamped to the current time, so for today the series stops now; for a future
         * day end falls before start.
         */
        val end = minOf(LocalDate.parse(day).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(), System.currentTimeMillis())
        /**
         * A day lying wholly in the future returns an empty map instead of querying.
         */
        if (end <= start) return DayPoints(emptyMap())
        val points = HashMap<Int, Int>()
        /**
         * One-minute buckets; a null result from stepBuckets leaves the map empty.
         */
        stepBuckets(ctx, start, end, 1)?.forEach { b ->
            val m = ((b.startMs - start) / 60_000L).toInt()
            // Example: a bucket starting at 08:30 local time is 30,600,000 ms after start, giving
            // minute 510; offsets outside a 1440-minute day are dropped.
            if (m in 0..1439 && b.value > 0) points[m] = b.value
        }
        return DayPoints(points)
    }

    /**
     * Checks all four read permissions, not just the one the caller needs, and logs under label
     * when any is missing.
     */
    suspend fun ensurePermOrLog(ctx: Context, label: String): Boolean {
        val ok = hasAllPermissions(ctx)
        if (!ok) Log.d(TAG, "HC $label: thiếu quyền đọc (Steps/Distance/Kcal/Exercise) — cần nút xin quyền")
        return ok
    }

    /** Tổng bước trong [startMs, endMs] (giờ máy). */
    suspend fun daySteps(ctx: Context, startMs: Long, endMs: Long): Int {
        // Both a missing permission and a failed query yield 0, so callers cannot tell them apart
        // from a day with no steps.
        if (!ensurePermOrLog(ctx, "daySteps")) return 0
        return withHcRetry(ctx, "daySteps") { c ->
            aggregateSteps(c, Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs))
        } ?: 0
    }

    /** Mở cài đặt Health Connect; không được thì mở trang cửa hàng, cuối cùng là Settings hệ thống. */
    fun openHealthConnectSettings(ctx: Context) {
        // isSuccess is false when startActivity throws, for example when no activity handles the
        // action.
        val tried = runCatching {
            ctx.startActivity(
                Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        // Falls back to the store page, and if that also cannot start, to the system Settings
        // screen.
        if (!tried) {
            runCatching {
                ctx.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.healthdata"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure {
                // This last attempt is not wrapped, so an exception here propagates to the caller.
                ctx.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    suspend fun load(ctx: Context): Snapshot {
        // With no client or missing permissions, todaySteps is reset to 0 and an all-default
        // Snapshot is returned.
        val c = clientOrNull(ctx) ?: run { todaySteps = 0; return Snapshot() }
        if (!hasAllPermissions(ctx)) { todaySteps = 0; return Snapshot() }
        return runCatching {
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            val todayStart = today.atStartOfDay(zone).toInstant()
            val now = Instant.now()
            val steps = aggregateSteps(c, todayStart, now)
            // Distance is converted from meters to kilometers, e.g. 4820 m gives 4.82.
            val km = aggregateDistanceMeters(c, todayStart, now) / 1000.0
            val kcal = aggregateKcal(c, todayStart, now)
            val week = weekSteps(c, zone)
            val workouts = recentWorkouts(c)
            // todaySteps is set before syncDayLogs, but if that sync throws, getOrElse resets it
            // to 0 and discards the values already read.
            todaySteps = steps
            // Ghi 7 ngày gần nhất (tổng + theo giờ) vào DayLogStore.
            syncDayLogs(ctx, c, zone)
            Snapshot(steps, km, kcal, week, workouts)
        }.getOrElse {
            todaySteps = 0
            Snapshot()
        }
    }

    /**
     * Writes today and the six days before it, each as a total plus 24 hourly values, keyed by the
     * ISO date string.
     */
    private suspend fun syncDayLogs(ctx: Context, c: HealthConnectClient, zone: ZoneId) {
        val today = LocalDate.now(zone)
        for (i in 0..6) {
            val date = today.minusDays(i.toLong())
            val start = date.atStartOfDay(zone).toInstant()
            val nextDay = date.plusDays(1).atStartOfDay(zone).toInstant()
            // Today's window ends now; earlier days end at the next local midnight.
            val end = minOf(nextDay, Instant.now())
            // Skips a day whose window is empty, which can happen for today just at midnight.
            if (!end.isAfter(start)) continue
            val steps = aggregateSteps(c, start, end)
            val hourly = hourlyFromClient(c, start, end)
            DayLogStore.upsertHealth(ctx, date.toString(), steps, hourly)
        }
    }

    /**
     * Tổng bước mỗi giờ trong 1 ngày (0..23), máy local TZ.
     * Giờ tương lai (chưa tới) sẽ trả 0 thay vì lỗi. null nếu mất quyền / Health Connect chết.
     */
    suspend fun hourlySteps(ctx: Context, date: String, zone: ZoneId = ZoneId.systemDefault()): List<Int>? {
        // Needs all four read permissions; a failed query after two attempts also gives null.
        if (!hasAllPermissions(ctx)) return null
        return withHcRetry(ctx, "hourlySteps") { c ->
            val day = LocalDate.parse(date)
            val start = day.atStartOfDay(zone).toInstant()
            val end = day.plusDays(1).atStartOfDay(zone).toInstant()
            val nowMs = Instant.now().toEpochMilli()
            // Unlike hourlyFromClient the range runs to the next midnight and is not clamped to
            // now; future slots are zeroed afterwards instead.
            val req = AggregateGroupByDurationRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(start, end),
                timeRangeSlicer = Duration.ofHours(1),
            )
            val results = c.aggregateGroupByDuration(req)
            val slotMs = Duration.ofHours(1).toMillis()
            // Each slot is matched to a result by exact start time; a slot with no matching
            // result, meaning no data, becomes 0.
            List(24) { hour ->
                val slotStart = start.toEpochMilli() + hour * slotMs
                // Example: at 09:10, slots starting at 10:00 or later return 0 even if the query
                // returned something for them.
                if (slotStart >= nowMs) 0 else results
                    .firstOrNull { it.startTime.toEpochMilli() == slotStart }
                    ?.result
                    ?.get(StepsRecord.COUNT_TOTAL)
                    ?.toInt() ?: 0
            }
        }
    }

    /** Chuỗi bucket [minutes] phút cho biểu đồ. */
    suspend fun stepBuckets(ctx: Context, startMs: Long, endMs: Long, minutes: Int): List<HealthSeries.Bucket>? =
        quantityBuckets(ctx, startMs, endMs, minutes, "steps") { g ->
            (g.result[StepsRecord.COUNT_TOTAL] ?: 0L).toInt()
        }

    /**
     * Values are whole meters per bucket; fractions are truncated by toInt.
     */
    suspend fun distanceBuckets(ctx: Context, startMs: Long, endMs: Long, minutes: Int): List<HealthSeries.Bucket>? =
        quantityBuckets(ctx, startMs, endMs, minutes, "distance") { g ->
            (g.result[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0).toInt()
        }

    /**
     * Values are whole kilocalories per bucket, truncated by toInt.
     */
    suspend fun kcalBuckets(ctx: Context, startMs: Long, endMs: Long, minutes: Int): List<HealthSeries.Bucket>? =
        quantityBuckets(ctx, startMs, endMs, minutes, "kcal") { g ->
            (g.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0).toInt()
        }

    /** Cự ly trong [startMs, endMs] (mét). */
    suspend fun dayDistanceMeters(ctx: Context, startMs: Long, endMs: Long): Int {
        // Returns 0 on missing permissions or a failed query, and truncates the meter total to an
        // Int.
        if (!ensurePermOrLog(ctx, "dayDistance")) return 0
        return withHcRetry(ctx, "dayDistance") { c ->
            aggregateDistanceMeters(c, Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs)).toInt()
        } ?: 0
    }

    /** Calo hoạt động trong [startMs, endMs]. */
    suspend fun dayKcal(ctx: Context, startMs: Long, endMs: Long): Int {
        if (!ensurePermOrLog(ctx, "dayKcal")) return 0
        return withHcRetry(ctx, "dayKcal") { c ->
            aggregateKcal(c, Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs)).toInt()
        } ?: 0
    }

    /** Phiên tập trong [startMs, endMs]. */
    suspend fun workoutsInRange(ctx: Context, startMs: Long, endMs: Long): List<Workout> {
        // Sessions come from a single readRecords call; each gets kcal null and a duration from
        // HealthStepsMath.minutesBetween.
        if (!ensurePermOrLog(ctx, "workouts")) return emptyList()
        return withHcRetry(ctx, "workouts") { c ->
            val filter = TimeRangeFilter.between(Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs))
            val resp = c.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, filter))
            resp.records.map { s ->
                Workout(HealthStepsMath.workoutName(s.exerciseType), s.startTime.toEpochMilli(), HealthStepsMath.minutesBetween(s.startTime, s.endTime), null)
            }
        } ?: emptyList()
    }

    /* Dữ liệu mẫu cố định. */
    fun mockSnapshot(): Snapshot {
        // Uses the system default zone through LocalDate.now(), like the other day computations
        // here.
        val today = LocalDate.now().toEpochDay()
        val mockSteps = listOf(4200, 6100, 3800, 7200, 5400, 8100, 6500)
        // Oldest day first: it=6 gives today minus 6 with 4200 steps, it=0 gives today with 6500.
        val week = (6 downTo 0).map { DaySteps(today - it, mockSteps[6 - it]) }
        todaySteps = 6500
        return Snapshot(
            todaySteps = 6500,
            todayKm = 4.82,
            todayKcal = 210.0,
            week = week,
            workouts = listOf(
                Workout("Đi bộ", System.currentTimeMillis() - 3600_000, 32, 95),
                Workout("Chạy bộ", System.currentTimeMillis() - 86_400_000, 28, 240),
            ),
        )
    }

    /**
     * Shared path for the three bucket readers: checks permissions, builds one duration-sliced
     * aggregate request and maps each returned group through extract.
     */
    private suspend fun quantityBuckets(
        ctx: Context,
        startMs: Long,
        endMs: Long,
        minutes: Int,
        kind: String,
        extract: (AggregationResultGroupedByDuration) -> Int,
    ): List<HealthSeries.Bucket>? {
        // The label carries kind and bucket size, e.g. "buckets/steps/1m", so log lines show which
        // series failed.
        if (!ensurePermOrLog(ctx, "buckets/$kind/${minutes}m")) return null
        return withHcRetry(ctx, "buckets/$kind/${minutes}m") { c ->
            val metrics: Set<AggregateMetric<*>> = when (kind) {
                "steps" -> setOf(StepsRecord.COUNT_TOTAL)
                "distance" -> setOf(DistanceRecord.DISTANCE_TOTAL)
                else -> setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
            }
            // The slicer width is minutes; buckets are returned as Health Connect reports them, so
            // a slice with no data may simply be absent.
            val req = AggregateGroupByDurationRequest(
                metrics = metrics,
                timeRangeFilter = TimeRangeFilter.between(Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs)),
                timeRangeSlicer = Duration.ofMinutes(minutes.toLong()),
            )
            // Bucket times are the group's own start and end, not values recomputed from startMs.
            c.aggregateGroupByDuration(req).map { g ->
                HealthSeries.Bucket(g.startTime.toEpochMilli(), g.endTime.toEpochMilli(), extract(g))
            }
        }
    }

    /** Bước theo từng giờ (0..23) trong [start, end]; giờ từ end trở đi để 0. */
    internal suspend fun hourlyFromClient(
        c: HealthConnectClient,
        start: Instant,
        end: Instant,
    ): List<Int> {
        // Callers pass a client directly, so there is no permission check or retry here;
        // exceptions reach the caller.
        val req = AggregateGroupByDurationRequest(
            metrics = setOf(StepsRecord.COUNT_TOTAL),
            timeRangeFilter = TimeRangeFilter.between(start, end),
            timeRangeSlicer = Duration.ofHours(1),
        )
        val buckets = c.aggregateGroupByDuration(req)
        val zone = ZoneId.systemDefault()
        // Hour indexes count from local midnight of start's day, so a start later in the day still
        // maps buckets to clock hours.
        val dayStart = start.atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
        val endMs = end.toEpochMilli()
        val hours = MutableList(24) { 0 }
        for (b in buckets) {
            val bs = b.startTime.toEpochMilli()
            // Buckets beginning at or after end are ignored.
            if (bs >= endMs) continue
            // Example: a bucket starting at 13:00 local is 46,800,000 ms after midnight, giving
            // hour 13; indexes outside 0..23 are dropped.
            val h = ((bs - dayStart) / Duration.ofHours(1).toMillis()).toInt()
            if (h !in 0..23) continue
            hours[h] = b.result[StepsRecord.COUNT_TOTAL]?.toInt() ?: 0
        }
        // Second pass zeroes every hour starting at or after end; with end at 14:20, hours 15 to
        // 23 become 0 and hour 14 keeps its value.
        for (h in 0..23) {
            if (dayStart + h * Duration.ofHours(1).toMillis() >= endMs) hours[h] = 0
        }
        return hours
    }

    /**
     * Returns the steps total as an Int, or 0 when the response has no value for the metric.
     */
    internal suspend fun aggregateSteps(c: HealthConnectClient, start: Instant, end: Instant): Int {
        val resp = c.aggregate(
            AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), timeRangeFilter = TimeRangeFilter.between(start, end)),
        )
        return resp[StepsRecord.COUNT_TOTAL]?.toInt() ?: 0
    }

    /**
     * Returns meters as a Double, 0.0 when no distance was recorded.
     */
    internal suspend fun aggregateDistanceMeters(c: HealthConnectClient, start: Instant, end: Instant): Double {
        val resp = c.aggregate(
            AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), timeRangeFilter = TimeRangeFilter.between(start, end)),
        )
        return resp[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0
    }

    /**
     * Returns active kilocalories as a Double, 0.0 when none were recorded.
     */
    internal suspend fun aggregateKcal(c: HealthConnectClient, start: Instant, end: Instant): Double {
        val resp = c.aggregate(
            AggregateRequest(setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), timeRangeFilter = TimeRangeFilter.between(start, end)),
        )
        return resp[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories ?: 0.0
    }

    /**
     * Seven entries from six days ago to today; each window runs to the next local midnight, and
     * one aggregate call is made per day.
     */
    private suspend fun weekSteps(c: HealthConnectClient, zone: ZoneId): List<DaySteps> {
        val today = LocalDate.now(zone)
        return (6 downTo 0).map { offset ->
            val day = today.minusDays(offset.toLong())
            val s = day.atStartOfDay(zone).toInstant()
            val e = day.plusDays(1).atStartOfDay(zone).toInstant()
            DaySteps(day.toEpochDay(), aggregateSteps(c, s, e))
        }
    }

    /**
     * Asks for the newest sessions first, at most 10, from the last 90 days ending now.
     */
    private suspend fun recentWorkouts(c: HealthConnectClient): List<Workout> {
        val end = Instant.now()
        val start = end.minusSeconds(90L * 24 * 3600)
        val filter = TimeRangeFilter.between(start, end)
        val resp = c.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, filter, ascendingOrder = false, pageSize = 10))
        return resp.records.take(10).map { s ->
            val mins = TimeUnit.MILLISECONDS.toMinutes(s.endTime.toEpochMilli() - s.startTime.toEpochMilli()).toInt().coerceAtLeast(0)
            Workout(HealthStepsMath.workoutName(s.exerciseType), s.startTime.toEpochMilli(), mins, kcal = null)
        }
    }

    /**
     * Every field defaults to zero or empty, so Snapshot() is the value returned when nothing
     * could be read.
     */
    data class Snapshot(
        val todaySteps: Int = 0,
        val todayKm: Double = 0.0,
        val todayKcal: Double = 0.0,
        val week: List<DaySteps> = emptyList(),
        val workouts: List<Workout> = emptyList(),
    )

    /** Bước hôm nay, Compose quan sát được; cập nhật bởi `load()` và `mockSnapshot()`. */
    var todaySteps: Int by mutableIntStateOf(0)
        /**
         * Only this object can set the value; other code reads it through Compose state.
         */
        private set
}
