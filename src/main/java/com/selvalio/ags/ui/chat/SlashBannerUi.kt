/*
 * Draws a full-width strip for a SlashBanner whose colours come from its tone, with the text and a
 * close box both acting as dismiss controls.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.chat.SlashBanner

/**
 * Tone "done" gives green and "pending" gives amber. Any other tone string, including an unknown
 * one, falls back to red with white text.
 */
@Composable
fun SlashBannerView(banner: SlashBanner, onDismiss: () -> Unit) {
    // Tap vào chữ hoặc nút đóng đều gọi onDismiss.
    val (bg, fg) = when (banner.tone) {
        "done" -> Color(0xFF17A34A) to Color(0xFF052E17)
        "pending" -> Color(0xFFF59E0A) to Color(0xFF1A1205)
        else -> Color(0xFFC62828) to Color.White
    }
    Row(
        Modifier.fillMaxWidth().background(bg),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width left after the fixed 44dp close box. Text longer
        // than three lines is cut with an ellipsis.
        Text(banner.text, Modifier.weight(1f).clickable { onDismiss() }
            .padding(horizontal = 16.dp, vertical = 10.dp),
            color = fg, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 3)
        // The 44dp box gives a much larger tap target than the 14dp icon centred inside it.
        Box(
            Modifier.size(44.dp).clickable { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            // The icon uses the same fg tint as the text, so it keeps the same contrast against
            // the tone's background.
            Icon(Icons.Default.Close, "Đóng", Modifier.size(14.dp), tint = fg)
        }
    }
}
