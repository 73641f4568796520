package com.selvalio.ags.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Put the caret at the end after a programmatic text replacement, whenever the
 *  signal changes to a positive value. */
@Composable
internal fun caretToEnd(caretEndSignal: Int, tfv: MutableState<TextFieldValue>) {
    // This is keyed on the signal, so the caret moves only when the value changes; callers must
    // bump it each time. The initial 0 is ignored.
    LaunchedEffect(caretEndSignal) {
        if (caretEndSignal > 0) tfv.value = tfv.value.copy(selection = TextRange(tfv.value.text.length))
    }
}
