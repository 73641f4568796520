/*
 * Function object for a (String) -> Unit slot; onSend receives the string before onDismiss runs.
 */
package com.selvalio.ags.ui.chat

/** Same behaviour as [SendDismiss]. */
internal class SendDismissAlt(
    private val onSend: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : (String) -> Unit {
    override fun invoke(it: String) {
        onSend(it)
        onDismiss()
    }
}
