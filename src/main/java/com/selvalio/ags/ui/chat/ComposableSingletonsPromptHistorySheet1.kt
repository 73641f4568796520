/*
 * Defines the send-button content as a lambda that takes the foreground color. The caller picks
 * the tint for each button state, while the layout stays fixed: a 16 dp send icon and a bold 15 sp
 * label, 6 dp apart, centered vertically, with 14 dp of padding on each side.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "Send" button content; [fg] tints both the icon and the label. */
internal val sendButtonContent: @Composable (Color) -> Unit = { fg ->
    Row(
        modifier = Modifier.padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The icon has a null content description because the label beside it already names the
        // action.
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = fg)
        // With maxLines = 1 the label never wraps, so the button keeps one line of height; any
        // text that does not fit is clipped.
        Text("Gửi", color = fg, fontSize = 15.sp,
            fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
