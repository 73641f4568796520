/*
 * Clears the open chat when the collected flow emits an (id, text) pair whose id matches the
 * currently open conversation; other pairs change nothing.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import kotlinx.coroutines.flow.FlowCollector

class AgentTabOpenChatCollector(
    private val openChat: MutableState<Pair<AGSProject, AGSConversation>?>,
) : FlowCollector<Pair<Int, String>> {
    override suspend fun emit(value: Pair<Int, String>) {
        val (id, _) = value
        // With no chat open, the left side is null, which never equals an Int id.
        if (openChat.value?.second?.id == id) openChat.value = null
    }
}
