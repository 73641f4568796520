package com.selvalio.ags.ui.chat

/** `PromptHistorySheet` onPick → chọn prompt + `onDismiss`. */
class PromptPickAndDismiss(
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // onPick runs before onDismiss; keep that order.
        onPick(it)
        onDismiss()
    }
}
