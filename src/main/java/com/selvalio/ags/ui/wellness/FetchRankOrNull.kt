/*
 * Fetches rank info for viewDay's current value, returning null instead of throwing when
 * HealthCloud construction or fetchRank fails.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession

internal suspend fun fetchRankOrNull(
    context: Context,
    session: AGSSession,
    viewDay: MutableState<String>,
): HealthCloud.RankInfo? = runCatching {
    HealthCloud(context, session).fetchRank(viewDay.value)
}.getOrNull()
