/*
 * Reads the host's ask UI description and this conversation's ask on/off value through a new
 * HostClient, then publishes both into Compose state.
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

internal suspend fun loadAskUi(
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    askOnState: MutableState<Boolean?>,
    askUiState: MutableState<HostClient.AskUI?>
) {
    val c = HostClient(ctx, session, target)
    // With no ask UI from the host, neither state is written, so both keep their previous values.
    val ui = c.askUI() ?: return
    // A stored per-conversation choice wins over the host's default.
    val on = c.askOn(conversation.id) ?: ui.defaultOn
    // Both state writes happen on the main thread, after the host calls above.
    withContext(Dispatchers.Main) {
        askOnState.value = on
        askUiState.value = ui
    }
}
