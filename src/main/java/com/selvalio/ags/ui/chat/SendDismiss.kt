/*
 * Sends the string through onSend, then runs onDismiss, in that order.
 */
package com.selvalio.ags.ui.chat

internal class SendDismiss(
    private val onSend: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        onSend(it)
        onDismiss()
    }
}
