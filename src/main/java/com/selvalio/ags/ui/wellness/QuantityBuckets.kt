/*
 * Asks Health Connect to split a time window into fixed-minute slices and turns each group into a
 * HealthSeries.Bucket, using a caller-supplied extractor for the value. The one request always
 * covers steps, distance and active calories together, so the same call serves every metric and
 * valueOf picks which one each bucket carries. The kind label only tags the debug log line written
 * before the buckets are returned.
 */
package com.selvalio.ags.ui.wellness

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant

internal suspend fun quantityBuckets(
    client: HealthConnectClient,
    startMs: Long,
    endMs: Long,
    minutes: Int,
    kind: String,
    valueOf: (AggregationResultGroupedByDuration) -> Int,
): List<HealthSeries.Bucket> {
    val start = Instant.ofEpochMilli(startMs)
    val end = Instant.ofEpochMilli(endMs)
    // An empty or reversed window returns no buckets and skips the client query.
    if (!end.isAfter(start)) return emptyList()
    val resp = client.aggregateGroupByDuration(AggregateGroupByDurationRequest(
        metrics = setOf(StepsRecord.COUNT_TOTAL, DistanceRecord.DISTANCE_TOTAL, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
        timeRangeFilter = TimeRangeFilter.between(start, end),
        timeRangeSlicer = Duration.ofMinutes(minutes.toLong()),
    ))
    // Clamp each bucket's end to endMs and drop buckets left with an empty span.
    val kept = resp.map { b -> HealthSeries.Bucket(b.startTime.toEpochMilli(), minOf(b.endTime.toEpochMilli(), endMs), valueOf(b)) }
        .filter { it.endMs > it.startMs }
    // The keep figure counts only buckets with a positive value, not every bucket kept after
    // clamping.
    Log.d("ags.health", "HC buckets/$kind/${minutes}m groups=${resp.size} keep=${kept.count { it.value > 0 }} sum=${kept.sumOf { it.value }} spanMs=${endMs - startMs}")
    return kept
}
