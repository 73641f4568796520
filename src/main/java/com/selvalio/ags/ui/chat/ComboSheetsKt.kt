/*
 * Header row for a combo sheet, with a leading command-key icon, a title and subtitle stacked in a
 * column, and a trailing chevron. Everything is drawn in black, with lower alpha marking the
 * secondary parts. Only the column is weighted, so the two fixed-size icons keep their widths and
 * the text takes the space between them.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardCommandKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ObjectLiteralToLambda")
internal val comboSheetHeader: @Composable () -> Unit = {
    Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription makes accessibility services skip this icon, so the title text
        // alone describes the header.
        Icon(
                imageVector = Icons.Filled.KeyboardCommandKey,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Black
        )
        // weight(1f) gives the column all the width left after the 18dp and 14dp icons and the 8dp
        // gaps, which pushes the chevron to the trailing edge.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f)) {
            Text("Tổ hợp", fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    color = Color.Black)
            // At 0.65 alpha and 11sp, the subtitle sits visually below the bold 15sp title.
            Text("Giả lập mọi lệnh", fontSize = 11.sp,
                    color = Color.Black.copy(alpha = 0.65f))
        }
        // At 0.5 alpha and 14dp, the chevron is the faintest element in the row. It only hints at
        // navigation and has no click handling of its own.
        Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.Black.copy(alpha = 0.5f)
        )
    }
}
