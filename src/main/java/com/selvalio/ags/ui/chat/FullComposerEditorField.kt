package com.selvalio.ags.ui.chat

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp

/**
 * Ô soạn prompt toàn màn hình. Lúc IME đang ghép chữ thì báo [SosCompose] để sổ SOS chưa ghi bản
 * dở; rời màn thì xoá cờ.
 */
@Composable
fun FullComposerEditorField(
    value: String,
    onChange: (String) -> Unit,
    fontSp: Float,
    focus: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val tfv = remember { mutableStateOf(TextFieldValue(value)) }
    // Text set from outside (send clears it, a template is inserted) replaces the field's text.
    LaunchedEffect(value) { if (value != tfv.value.text) tfv.value = TextFieldValue(value) }
    PromptComposerCaret(tfv, 1)
    FullComposerEditorFieldDisposable()
    BasicTextField(
        value = tfv.value,
        onValueChange = { v ->
            SosCompose.isComposing = v.composition != null
            tfv.value = v
            if (v.text != value) onChange(v.text)
        },
        textStyle = TextStyle(color = Color.White, fontSize = fontSp.sp),
        cursorBrush = SolidColor(Color.White),
        modifier = modifier.focusRequester(focus),
        decorationBox = { inner ->
            if (tfv.value.text.isEmpty()) Text("Nhập prompt…", color = Color.White.copy(alpha = 0.35f), fontSize = fontSp.sp)
            inner()
        },
    )
}
