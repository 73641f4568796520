package com.selvalio.ags.ui.chat

/** Row tap in send mode — passes the prompt's text to onSend, then dismisses. */
internal class SendPromptAction(
    private val onSend: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // onSend runs first; if it throws, onDismiss is never called.
        onSend(it)
        onDismiss()
    }
}
