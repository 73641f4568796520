/*
 * Handler that starts a rename by recording the project-conversation pair and seeding the edit
 * text with the current title.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject

internal class StartRename(
    private val p: AGSProject,
    private val renameTarget: MutableState<Pair<AGSProject, AGSConversation>?>,
    private val renameText: MutableState<String>,
) : (AGSConversation) -> Unit {
    override fun invoke(c: AGSConversation) {
            renameTarget.value = p to c
            // A null title becomes an empty string, so the text state never holds null.
            renameText.value = c.title ?: ""
    }
}
