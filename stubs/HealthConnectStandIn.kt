package stubs

// Stand-in for Health Connect, the system service that Robolectric lacks: connect-testing's FakeHealthConnectClient
// with every read permission granted, put in HealthConnectBridge.standIn. It holds the steps records a test gives it
// and sums them for the aggregations the app asks for (one total, or one total per slice of the time range).

import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.time.TimeRangeFilter
import com.selvalio.ags.ui.wellness.HealthConnectBridge
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking

object HealthConnectStandIn {
    fun install(vararg steps: StepsRecord): FakeHealthConnectClient {
        fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T
        fun total(from: Instant, to: Instant) = AggregationResult(metrics = mapOf(StepsRecord.COUNT_TOTAL to
            steps.filter { it.startTime >= from && it.endTime <= to }.sumOf { it.count }))
        val fake = FakeHealthConnectClient(permissionController = FakePermissionController(grantAll = true))
        fake.overrides.aggregate = MutableStub { r: AggregateRequest ->
            field<TimeRangeFilter>(r, "timeRangeFilter").let { total(it.startTime!!, it.endTime!!) }
        }
        fake.overrides.aggregateGroupByDuration = MutableStub { r: AggregateGroupByDurationRequest ->
            val range = field<TimeRangeFilter>(r, "timeRangeFilter"); val slice = field<Duration>(r, "timeRangeSlicer")
            generateSequence(range.startTime!!) { it + slice }.takeWhile { it < range.endTime!! }
                .map { AggregationResultGroupedByDuration(total(it, it + slice), it, it + slice, ZoneOffset.UTC, false) }.toList()
        }
        runBlocking { fake.insertRecords(steps.toList()) }
        HealthConnectBridge.standIn = fake
        return fake
    }
}
