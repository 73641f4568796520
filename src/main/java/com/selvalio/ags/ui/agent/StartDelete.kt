/*
 * Handler that marks a conversation for deletion by storing the project-conversation pair in
 * deleteTarget, overwriting any pair still pending.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject

internal class StartDelete(
    private val p: AGSProject,
    private val deleteTarget: MutableState<Pair<AGSProject, AGSConversation>?>,
) : (AGSConversation) -> Unit {
    override fun invoke(c: AGSConversation) {
            deleteTarget.value = p to c
    }
}
