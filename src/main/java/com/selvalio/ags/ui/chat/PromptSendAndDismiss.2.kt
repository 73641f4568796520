package com.selvalio.ags.ui.chat

/** `PromptHistorySheet` onSend → gửi + `onDismiss`. */
class PromptSendAndDismiss(
    private val onSend: (String) -> Unit,
    private val onDismiss: () -> Unit
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // onSend runs first, then onDismiss closes the sheet.
        onSend(it)
        onDismiss()
    }
}
