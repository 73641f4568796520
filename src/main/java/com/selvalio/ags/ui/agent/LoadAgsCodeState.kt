package com.selvalio.ags.ui.agent

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/** Fetches the AGSCODE state for a project id from the target host. */
private fun loadAgsCodeState(
    ctx: Context,
    session: AGSSession,
    t: ConvTarget,
    pid: Int,
): AgsCodeState {
    // A new HostClient is built from the session and target on every call.
    val hc = HostClient(ctx, session, t)
    return hc.agscodeState(pid)
}
