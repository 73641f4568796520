package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Move the editor caret to the end of the text. */
internal fun moveCaretToEnd(caretEndSignal: Int, tfv: MutableState<TextFieldValue>) {
    // A signal of 0 or less leaves the caret where it is.
    if (caretEndSignal > 0) tfv.value = tfv.value.copy(selection = TextRange(tfv.value.text.length))
}
