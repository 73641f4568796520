package com.selvalio.ags.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

@Composable
internal fun PromptComposerCaret(
    tfv: MutableState<TextFieldValue>,
    caretEndSignal: Int,
) {
    // Park the caret at the end of the text whenever caretEndSignal fires.
    LaunchedEffect(caretEndSignal) {
        // Runs again only when caretEndSignal takes a new value; repeating the same value does
        // nothing.
        moveCaretToEnd(caretEndSignal, tfv)
    }
}

@Composable
internal fun FullComposerEditorFieldDisposable() {
    // Keyed on Unit, so onDispose fires only when this leaves composition, not on recomposition.
    DisposableEffect(Unit) {
        // Clear the composing flag once the editor's text field leaves composition.
        onDispose { SosCompose.isComposing = false }
    }
}
