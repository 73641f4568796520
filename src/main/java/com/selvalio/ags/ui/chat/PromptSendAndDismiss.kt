/*
 * Joins send and dismiss into one String handler; onDismiss runs only after onSend returns
 * normally.
 */
package com.selvalio.ags.ui.chat

/** `PromptHistorySheet` onSend → gửi + `onDismiss`. */
internal class PromptSendAndDismiss(
    private val onSend: (String) -> Unit,
    private val onDismiss: () -> Unit
) : (String) -> Unit {
    override fun invoke(it: String) {
        onSend(it)
        onDismiss()
    }
}
