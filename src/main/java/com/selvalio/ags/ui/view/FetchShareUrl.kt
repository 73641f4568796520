/*
 * Looks up a file's share URL, turning any thrown error into null.
 */
package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/**
 * A null result sends copyFileLink to its fallbacks.
 */
internal fun fetchShareUrl(ctx: Context, session: AGSSession, target: ConvTarget, file: String): String? =
    try { HostClient(ctx, session, target).viewShareUrl(file) } catch (e: Throwable) { null }
