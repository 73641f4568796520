package com.selvalio.ags.agsmem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Nội dung dùng chung cho các nút (TextButton / Button) trong màn KQ.
 */
object ComposableSingletonsAgsmemKQUiKt {
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Xong", color = Accent)
    }

    internal val emptyLabel: @Composable RowScope.() -> Unit = {
        Text("")
    }

    internal val emptyAccentLabel: @Composable RowScope.() -> Unit = {
        Text("", color = Accent)
    }
}
