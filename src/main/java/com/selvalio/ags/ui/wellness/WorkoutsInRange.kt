/*
 * Collects every Health Connect exercise session in a time range through a paged read. It then
 * converts each session into a HealthConnectBridge.Workout holding a name from
 * HealthStepsMath.workoutName, the start time and the length in whole minutes, with kcal left
 * null.
 */
package com.selvalio.ags.ui.wellness

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.concurrent.TimeUnit

/** Every workout session overlapping [startMs, endMs), oldest first. */
suspend fun workoutsInRange(
    client: HealthConnectClient,
    startMs: Long,
    endMs: Long,
): List<HealthConnectBridge.Workout> {
    // Reads pages of at most 50 sessions, following each page token until the last page.
    val records = mutableListOf<ExerciseSessionRecord>()
    // A null token asks for the first page, and a null pageToken in a response ends the loop.
    var token: String? = null
    do {
        val resp = client.readRecords(
            ReadRecordsRequest(
                ExerciseSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(
                    Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs),
                ),
                ascendingOrder = true,
                pageSize = 50,
                pageToken = token,
            ),
        )
        records += resp.records
        token = resp.pageToken
    } while (token != null)
    // Records are mapped in the ascending order requested. Minutes are truncated, so 90500 ms
    // gives 1, and an end time before the start time gives 0 through coerceAtLeast.
    return records.map { s ->
        HealthConnectBridge.Workout(
            name = HealthStepsMath.workoutName(s.exerciseType),
            startMs = s.startTime.toEpochMilli(),
            minutes = TimeUnit.MILLISECONDS.toMinutes(
                s.endTime.toEpochMilli() - s.startTime.toEpochMilli(),
            ).toInt().coerceAtLeast(0),
            kcal = null,
        )
    }
}
