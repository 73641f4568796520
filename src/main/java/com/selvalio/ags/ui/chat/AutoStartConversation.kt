/*
 * Starts the conversation on its host if the host's running list lacks it, then connects the
 * stream on the main thread after 600 ms. autoStarted is set before the start call, so only one
 * start is tried per flag reset, even when it fails. Failures are logged and recorded in DebugHub.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.util.AgsLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun autoStartConversation(
    ctx: Context, session: AGSSession, target: ConvTarget,
    conversation: AGSConversation, autoStarted: MutableState<Boolean>,
    autoStarting: MutableState<Boolean>, stream: ConvStream,
) {
    val host = HostClient(ctx, session, target)
    // If the running ids cannot be fetched, return without touching either flag, so a later call
    // can try again.
    val running = runCatching { host.runningIds() }.getOrNull() ?: return
    if (!autoStarted.value && conversation.id !in running) {
        autoStarted.value = true; autoStarting.value = true
        runCatching { host.startConv(conversation.id) }
            .onFailure { AgsLog.d("auto start fail ${it.message}"); DebugHub.setWsLastError("start: ${it.message}") }
            .onSuccess { delay(600); withContext(Dispatchers.Main) { stream.connect() } }
        autoStarting.value = false
    }
}
