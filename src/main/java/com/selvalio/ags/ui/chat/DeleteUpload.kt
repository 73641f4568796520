package com.selvalio.ags.ui.chat

import android.content.Context

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

/** Delete one uploaded file from the conversation; failures are ignored. */
private fun deleteUpload(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    conv: AGSConversation?,
    up: String,
) {
    // A null conversation throws inside runCatching, so it is skipped silently like any other
    // failure.
    runCatching { HostClient(ctx, session, target).deleteUpload(conv!!.id, up) }
}
