package com.selvalio.ags.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.ui.theme.AgsColors

/**
 * Card hỗ trợ khi không kết nối được: hiện lý do và, nếu có, nút điều khiển từ xa.
 */
@Composable
fun ConnectHelpCard(message: String, onRemote: (() -> Unit)?, modifier: Modifier = Modifier) {
    // Background and border share one 12.dp shape so the outline follows the rounded fill. Padding
    // comes last, so it insets only the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0.12f, 0.1f, 0.08f), RoundedCornerShape(12.dp))
            .border(1.dp, AgsColors.orange.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The icon has no content description because the title next to it already carries the
            // meaning.
            Icon(Icons.Default.WifiOff, contentDescription = null, modifier = Modifier.size(16.dp), tint = AgsColors.orange)
            Text("Không kết nối được", color = AgsColors.orange, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Text(message, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        // A null onRemote hides the button entirely. Passing a handler always shows it enabled,
        // whatever its label says.
        if (onRemote != null) {
            Button(
                onClick = onRemote,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AgsColors.green, contentColor = Color.White),
            ) { Text("Điều khiển từ xa (TeamViewer) — sắp có") }
        }
    }
}
