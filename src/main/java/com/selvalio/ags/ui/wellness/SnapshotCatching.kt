/*
 * Sends a snapshot for the host device, keeping any thrown exception in the Result instead of
 * discarding it.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import com.selvalio.ags.auth.AGSSession

internal suspend fun snapshotCatching(
    ctx: Context,
    session: AGSSession,
    hostDeviceId: String,
): Result<HealthCloud.SnapshotResult?> =
    runCatching {
        HealthCloud(ctx = ctx, session = session).sendSnapshot(hostDeviceId)
    }
