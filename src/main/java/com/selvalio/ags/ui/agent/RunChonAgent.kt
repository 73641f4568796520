package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

/**
 * Picks the given agent conversation; on failure shows the error message,
 * and always clears the busy flag and refreshes the agent state afterwards.
 */
internal suspend fun runChonAgent(
    agent: AgsChonChatAgent, may: String, conv: Int,
    title: String, agentId: String, chay: Boolean,
    gioiThieu: () -> String, session: AGSSession,
    loi: MutableState<String>, dang: MutableState<Boolean>
) {
    try {
        agent.chon(may, conv, title, agentId, chay, gioiThieu(), session)
    } catch (e: Exception) {
        // A null message falls back to the exception's simple class name, so the error text is
        // never blank.
        loi.value = e.message ?: e.javaClass.simpleName
    } finally {
        dang.value = false
        // Runs even when chon or gioiThieu threw, and only after the busy flag clears.
        agent.kiem(session)
    }
}
