/*
 * Keeps three stateless composable lambdas as shared values, so callers reuse the same instances
 * rather than build new ones. Each lambda has a receiver, RowScope or LazyItemScope, so it can be
 * called only inside that kind of content slot.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsTreeProjectSheetKt {
    /**
     * Fixed 16sp semibold text, usable as the content of a row slot such as a button's.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Xong",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Box fills the item's width and adds 32dp padding, so Alignment.Center centers the
     * placeholder message horizontally.
     */
    internal val noProjectsMessage: @Composable LazyItemScope.() -> Unit= {
        Box(Modifier
            .fillMaxWidth()
            .padding(32.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "Chưa có dự án nào.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    /**
     * maxLines = 1 stops the smaller 13sp label from wrapping in a narrow row.
     */
    internal val projectSettingsLabel: @Composable RowScope.() -> Unit= {
        Text(
            text = "Cấu hình…",
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}
