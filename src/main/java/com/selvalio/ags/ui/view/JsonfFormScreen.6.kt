package com.selvalio.ags.ui.view

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Sec = Color(0xFF8E8E93)

@Composable
private fun ExpandButton(onClick: () -> Unit) = Box(Modifier.size(36.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
    Text("⤢", color = Sec, fontSize = 18.sp)
}

/**
 * Textfield dùng chung. [autoGrow]: đổi chiều cao theo [FormKeyboard.areaHeight] theo số
 * dòng đã gõ. [password] bật ẩn ký tự, [keyboard] đổi bàn phím (số/link/...).
 */
@Composable private fun FormTextField(value: String, onChange: (String)->Unit, placeholder: String, multiline: Boolean = false, autoGrow: Boolean = false, password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text, modifier: Modifier = Modifier) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    val lineHeightPx = with(density) { 20.sp.toPx() }
    // Must match the 10dp top and bottom padding, because the height modifier is applied before
    // that padding.
    val insetPx = with(density) { 20.dp.toPx() } // padding 10dp ×2
    val heightDp = if (autoGrow && multiline) {
        // Counts typed newlines only, so soft-wrapped lines add no height. Split always yields at
        // least one element, so "" gives 1 line and "a\nb" gives 2 (2 × lineHeightPx + insetPx).
        val lines = (value.split('\n').size).coerceAtLeast(1)
        FormKeyboard.areaHeight(lines * lineHeightPx + insetPx, lineHeightPx, insetPx)
    } else null
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = bringWhenFocused(modifier.then(heightDp?.let { Modifier.height(with(density) { it.height.toDp() }) } ?: Modifier)).fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)).border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(8.dp)).padding(10.dp),
        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
        singleLine = !multiline,
        maxLines = if (autoGrow && multiline) 6 else if (multiline) Int.MAX_VALUE else 1,
        minLines = if (multiline && !autoGrow) 3 else 1,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        cursorBrush = SolidColor(Color.White),
        decorationBox = { inner -> if (value.isEmpty() && placeholder.isNotEmpty()) Text(placeholder, color = Sec.copy(alpha = 0.7f), fontSize = 16.sp); inner() },
    )
}
