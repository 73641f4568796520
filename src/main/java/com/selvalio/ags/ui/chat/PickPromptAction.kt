package com.selvalio.ags.ui.chat

/** Row tap in pick mode — passes the prompt's text to onPick, then dismisses. */
internal class PickPromptAction(
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // onPick runs first; if it throws, onDismiss is never called.
        onPick(it)
        onDismiss()
    }
}
