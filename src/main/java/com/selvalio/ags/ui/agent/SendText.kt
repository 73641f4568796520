/*
 * Sends text through the onGui callback; on success it clears the input text and resets goNhanh,
 * and on failure it stores the exception message, or the class name, in loi.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession

internal suspend fun sendText(
    onGui: suspend (String) -> Unit, t: String,
    agent: AgsChonChatAgent, session: AGSSession,
    chu: MutableState<String>, goNhanh: MutableState<Boolean>,
    loi: MutableState<String>, dangGui: MutableState<Boolean>
) {
    try {
        onGui(t)
        // Runs only after onGui returns, so a failed send keeps the typed text.
        chu.value = ""
        goNhanh.value = false
    } catch (e: Exception) {
        loi.value = e.message ?: e.javaClass.simpleName
    } finally {
        // Runs on success and on failure, so dangGui is always cleared and kiem always called.
        dangGui.value = false
        agent.kiem(session)
    }
}
