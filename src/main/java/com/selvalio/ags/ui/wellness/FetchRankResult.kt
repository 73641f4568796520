/*
 * Fetches rank information for the day currently held in viewDay, turning any thrown failure into
 * a null result.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

private suspend fun fetchRankResult(
    ctx: Context,
    session: AGSSession,
    viewDay: MutableState<String>,
): HealthCloud.RankInfo? =
    runCatching { HealthCloud(ctx, session).fetchRank(viewDay.value) }.getOrNull()
