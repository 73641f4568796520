/*
 * Holds Compose content lambdas as top-level vals, so each is created once and the same instance
 * can be reused on every recomposition, since none of them captures local state; icons use white
 * tint and carry Vietnamese content descriptions.
 */
package com.selvalio.ags.ui.chat.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp

// Các lambda Composable không capture dùng trong editor: icon cỡ chữ, icon kiểu chữ, thumb slider.
internal val fontSizeIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.FormatSize, "Cỡ chữ", tint = Color.White)
}
internal val textIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.TextFields, "Kiểu chữ", tint = Color.White)
}
/**
 * Ignores the SliderState it receives, so the thumb always looks the same: a fixed 26 dp white
 * circle whatever the slider value.
 */
internal val sliderThumbLambda: @Composable (SliderState) -> Unit = {
    Box(
        Modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(Color.White),
    )
}
