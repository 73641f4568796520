package com.selvalio.ags.ui.wellness

import androidx.health.connect.client.HealthConnectClient
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal suspend fun hourlySteps(
    client: HealthConnectClient,
    date: String,
    zone: ZoneId,
): List<Int> {
    // date must be ISO yyyy-MM-dd, otherwise parsing throws DateTimeParseException.
    val day = LocalDate.parse(date)
    // Day bounds follow zone, so a daylight-saving day spans 23 or 25 hours.
    val dayStart = day.atStartOfDay(zone).toInstant()
    // The range ends at the end of the day or now, whichever comes first; an empty range yields 24 zero hours.
    val end = minOf(day.plusDays(1).atStartOfDay(zone).toInstant(), Instant.now())
    if (!end.isAfter(dayStart)) return List(24) { 0 }
    return HealthConnectBridge.hourlyFromClient(client, dayStart, end)
}
