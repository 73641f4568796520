package com.selvalio.ags.ui.agent

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/** Lấy trạng thái agscode cho [id] qua [HostClient] của [t]. */
internal fun agsCodeStateFetch(ctx: Context, session: AGSSession, t: ConvTarget, id: Int): AgsCodeState =
    HostClient(ctx, session, t).agscodeState(id)
