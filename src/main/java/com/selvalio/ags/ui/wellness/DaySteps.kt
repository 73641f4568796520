/*
 * Passes an epoch-millisecond window to the bridge's step aggregate as instants and returns that
 * total directly.
 */
package com.selvalio.ags.ui.wellness

import androidx.health.connect.client.HealthConnectClient
import java.time.Instant

internal suspend fun daySteps(client: HealthConnectClient, startMs: Long, endMs: Long): Int =
    HealthConnectBridge.aggregateSteps(client, Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs))
