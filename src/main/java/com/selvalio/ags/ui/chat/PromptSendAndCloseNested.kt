/*
 * Sends the given text through onSend, then closes through onDismiss, in that order.
 */
package com.selvalio.ags.ui.chat

class PromptSendAndCloseNested(
    private val onSend: (String) -> Unit,
    private val onDismiss: () -> Unit
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        onSend(it)
        onDismiss()
    }
}
