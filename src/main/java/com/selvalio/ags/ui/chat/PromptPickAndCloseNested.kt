/*
 * Chains two callbacks: it passes the chosen prompt text to onPick, then calls onDismiss, in that
 * order.
 */
package com.selvalio.ags.ui.chat

/** Chọn prompt → `onPick` + `onDismiss`. */
class PromptPickAndCloseNested(
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        onPick(it)
        onDismiss()
    }
}
