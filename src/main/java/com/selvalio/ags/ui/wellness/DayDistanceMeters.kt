/*
 * Converts an epoch-millisecond window to instants and returns the bridge's aggregated distance in
 * meters, converted with toInt.
 */
package com.selvalio.ags.ui.wellness

import androidx.health.connect.client.HealthConnectClient
import java.time.Instant

internal suspend fun dayDistanceMeters(client: HealthConnectClient, startMs: Long, endMs: Long): Int =
    HealthConnectBridge.aggregateDistanceMeters(client, Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs)).toInt()
