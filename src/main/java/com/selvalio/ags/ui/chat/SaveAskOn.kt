/*
 * Saves the Ask mode switch to the host for the current conversation. On any failure it hands off
 * to reportAskSaveFailure on the main thread, which flips the switch back and shows a toast.
 */
package com.selvalio.ags.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persist Ask mode; revert on failure.
 */
private suspend fun saveAskOn(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    conv: AGSConversation?,
    on: Boolean,
    askOn: MutableState<Boolean>,
    askUI: MutableState<HostClient.AskUI?>,
    toast: MutableState<String?>,
) {
    // A null conversation also counts as a failure and reverts the switch.
    runCatching { HostClient(ctx, session, target).setAskOn(conv!!.id, on) }.onFailure {
        // Persisting Ask mode failed; revert on the main thread.
        withContext(Dispatchers.Main) { reportAskSaveFailure(on, askOn, askUI, toast) }
    }
}
