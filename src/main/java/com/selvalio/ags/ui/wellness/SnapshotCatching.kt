package com.selvalio.ags.ui.wellness

import android.content.Context
import com.selvalio.ags.auth.AGSSession

private suspend fun snapshotCatching(
    ctx: Context,
    session: AGSSession,
    hostDeviceId: String,
): Result<HealthCloud.SnapshotResult> =
    runCatching {
        HealthCloud(context = ctx, session = session).sendSnapshot(hostDeviceId)
    }
