package com.selvalio.ags.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PromptFontSettingsRow() {
    val ctx = LocalContext.current
    // Reads the saved size once, when first composed. Later changes come only through the setter
    // below.
    var sp by remember { mutableStateOf(PromptPrefs.fontSp(ctx)) }
    // Remembered per context so the slider gets one stable callback. Each move rounds to the
    // nearest 0.5, e.g. 17.3 becomes 17.5, clamps it to 14..34, and saves it right away.
    val set = remember(ctx) {
        { v: Float ->
            // Làm tròn tới bước 0.5 rồi giữ trong khoảng 14..34.
            sp = (Math.round(v * 2f) / 2f).coerceIn(14f, 34f)
            PromptPrefs.set(ctx, sp)
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Cỡ chữ ô prompt", modifier = Modifier.weight(1f))
            // One decimal is enough to show the 0.5 steps, e.g. "17.5 pt".
            Text("%.1f pt".format(sp), color = Color.White.copy(alpha = .6f), fontFamily = FontFamily.Monospace)
        }
        // Keep this range equal to the clamp in the setter, so the thumb and the saved value cover
        // the same 14..34.
        Slider(
            value = sp, onValueChange = set,
            valueRange = 14f..34f
        )
        // Xem trước — chữ y như ô prompt sẽ hiện.
        Text(
            "Nhập prompt…", modifier = Modifier.fillMaxWidth()
                .background(Color.Black, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            color = Color.White, fontSize = sp.sp
        )
    }
}
