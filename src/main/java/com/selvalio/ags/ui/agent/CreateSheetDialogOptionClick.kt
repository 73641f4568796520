/*
 * Builds the click action for one agent option: it calls dismissKeyboard with the focus manager
 * and controller, runs the supplied tap callback, then writes the option's id into the shared
 * agentId state.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.selvalio.ags.data.AgentOption

private class CreateSheetDialogOptionClick(
    private val tap: () -> Unit,
    private val option: AgentOption,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val agentId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        dismissKeyboard(focusManager, keyboard)
        tap()
        // Written last, so tap runs before agentId changes.
        agentId.value = option.id
    }
}
