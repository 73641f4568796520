/*
 * Sends the new ask-mode value for a conversation to the host. If the call fails, AskOffToast sets
 * askOn to the opposite of on and shows a toast.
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

internal class SetAskOnTask(
    private val ctx: Context,
    private val session: AGSSession,
    private val target: ConvTarget,
    private val conversation: AGSConversation,
    private val on: Boolean,
    private val askOn: MutableState<Boolean>,
    private val askUI: MutableState<HostClient.AskUI?>,
    private val toast: MutableState<String?>
) {
    suspend fun run() {
        runCatching {
            // Runs on whatever dispatcher calls run. Only the failure path switches to Main,
            // because askOn and toast are Compose state.
            HostClient(ctx, session, target).setAskOn(conversation.id, on)
        }.onFailure {
            // Revert the toggle on the main thread when the host call fails.
            withContext(Dispatchers.Main) {
                AskOffToast(on, askOn, askUI, toast).run()
            }
        }
    }
}
