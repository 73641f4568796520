/*
 * Sends a snapshot for the host device through HealthCloud; a thrown failure and a null reply both
 * yield null.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import com.selvalio.ags.auth.AGSSession

private suspend fun fetchSnapshotResult(
    ctx: Context,
    session: AGSSession,
    hostDeviceId: String,
): HealthCloud.SnapshotResult? =
    runCatching {
        HealthCloud(ctx = ctx, session = session).sendSnapshot(hostDeviceId = hostDeviceId)
    }.getOrNull()
