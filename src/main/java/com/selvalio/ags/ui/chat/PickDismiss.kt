package com.selvalio.ags.ui.chat

/** Picks the prompt, then closes the sheet. */
internal class PickDismiss(
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : (String) -> Unit {
    /**
     * onPick runs first; if it throws, onDismiss is never called.
     */
    override fun invoke(it: String) {
        onPick(it)
        onDismiss()
    }
}
