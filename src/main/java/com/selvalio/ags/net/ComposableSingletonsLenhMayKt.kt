/*
 * Holds a single composable slot lambda for RowScope content that draws white, semibold, 16 sp
 * Text; as an object property it is created once and shared by every caller.
 */
package com.selvalio.ags.net

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsLenhMayKt {

    // Nhãn chữ trắng của nút trong LenhMay.
    val acknowledgeLabel: @Composable RowScope.() -> Unit = {
        Text("", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
