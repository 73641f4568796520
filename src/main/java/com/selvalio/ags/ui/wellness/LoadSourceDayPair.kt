/*
 * Fetches one day's data from the Phone source and then the Health source, and returns both as a
 * (phone, health) pair.
 */
package com.selvalio.ags.ui.wellness

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun loadSourceDayPair(
    cloud: HealthCloud,
    viewDay: MutableState<String>,
    consentLvl: MutableIntState,
): Pair<HealthCloud.SourceDayData?, HealthCloud.SourceDayData?> {
    // runCatching turns a failure into null for that side only, so a Phone failure still lets the
    // Health fetch run.
    val phone  = runCatching { cloud.collectSourceDay(HealthSource.Phone, viewDay.value, consent = consentLvl.intValue) }.getOrNull()
    val health = runCatching { cloud.collectSourceDay(HealthSource.Health, viewDay.value, consent = consentLvl.intValue) }.getOrNull()
    return Pair(phone, health)
}
