/*
 * Holds, as single shared instances, the RowScope content for a menu: a "Đóng" label, a "Xoá hết"
 * label in AgsColors.red, and a red strip with a "Xoá" label that shows behind a row while it is
 * swiped.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.ui.theme.AgsColors

object ComposableSingletonsProjectMenuUiKt {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Đóng")
    }

    internal val deleteAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Xoá hết", color = AgsColors.red)
    }

    // nền hiện ra khi vuốt để xoá
    internal val swipeDeleteBackground: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(44.dp).background(AgsColors.red).padding(end = 16.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The Box applies background before padding, so red fills the whole 44.dp strip, while
            // the 16.dp end padding and CenterEnd alignment keep this label near the right edge.
            Text("Xoá", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
