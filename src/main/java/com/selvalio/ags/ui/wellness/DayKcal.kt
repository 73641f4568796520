/*
 * Converts an epoch-millisecond window to instants and returns the bridge's calorie aggregate,
 * converted with toInt.
 */
package com.selvalio.ags.ui.wellness

import androidx.health.connect.client.HealthConnectClient
import java.time.Instant

internal suspend fun dayKcal(client: HealthConnectClient, startMs: Long, endMs: Long): Int =
    HealthConnectBridge.aggregateKcal(client, Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs)).toInt()
