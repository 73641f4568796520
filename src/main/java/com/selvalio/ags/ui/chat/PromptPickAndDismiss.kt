/*
 * Combines two callbacks into one String handler; if onPick throws, onDismiss never runs.
 */
package com.selvalio.ags.ui.chat

/** `PromptHistorySheet` onPick → chọn prompt + `onDismiss`. */
internal class PromptPickAndDismiss(
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit
) : (String) -> Unit {
    override fun invoke(it: String) {
        onPick(it)
        onDismiss()
    }
}
