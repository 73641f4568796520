package com.selvalio.ags.ui.chat

internal class PromptSendAndDismiss(
    private val onSend: (String) -> Unit,
    private val onDismiss: () -> Unit
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Send runs before dismiss. If onSend throws, the dismiss is skipped.
        onSend(it)
        onDismiss()
    }
}
