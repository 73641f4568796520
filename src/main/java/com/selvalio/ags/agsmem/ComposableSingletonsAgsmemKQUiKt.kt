package com.selvalio.ags.agsmem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Nội dung dùng chung cho các nút (TextButton / Button) trong màn KQ.
 */
object ComposableSingletonsAgsmemKQUiKt {
    internal val `lambda$-1591010820`: @Composable RowScope.() -> Unit = {
        Text("Xong", color = Accent)
    }

    internal val `lambda$1951824597`: @Composable RowScope.() -> Unit = {
        Text("")
    }

    internal val `lambda$1479489233`: @Composable RowScope.() -> Unit = {
        Text("", color = Accent)
    }
}
