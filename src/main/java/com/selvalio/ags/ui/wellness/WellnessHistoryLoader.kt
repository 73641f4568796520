package com.selvalio.ags.ui.wellness

import android.content.Context
import com.selvalio.ags.auth.AGSSession

/** Fetches the day-by-day history kept in the cloud for this session. */
private suspend fun loadWellnessHistory(ctx: Context, session: AGSSession): List<HealthCloud.CloudDay> = HealthCloud(ctx, session).history()
