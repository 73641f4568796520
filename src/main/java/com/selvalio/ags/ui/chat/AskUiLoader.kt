/*
 * Loads the ask UI description and this conversation's ask setting from the host, then publishes
 * both to Compose state on the main thread.
 */
package com.selvalio.ags.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AskUiLoader(private val ctx: Context, private val session: AGSSession, private val target: ConvTarget, private val conversation: AGSConversation, private val askOn: MutableState<Boolean>, private val askUI: MutableState<HostClient.AskUI?>) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        val client = HostClient(ctx, session, target)
        // If the host returns no UI description, the ask setting is never requested and both
        // states keep their old values.
        val ui = client.askUI() ?: return
        // Không có giá trị riêng cho hội thoại thì dùng mặc định của UI.
        val on = client.askOn(conversation.id) ?: ui.defaultOn
        // Both states are written together on the main dispatcher, after all host calls have
        // finished.
        withContext(
            Dispatchers.Main, AskStateUpdate(
                on,
                ui,
                askOn,
                askUI
            )
        )
    }
}
