/*
 * Holds fixed composable RowScope content lambdas for button labels, two tinted with Accent; as
 * object vals, each instance is built once and reused across recompositions.
 */
package com.selvalio.ags.agsmem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Slot RowScope tái dùng cho các nút.
internal object AgsmemKQUiSingletons {
    internal val xongLambda: @Composable RowScope.() -> Unit = { Text("Xong", color = Accent) }
    internal val retryLambda: @Composable RowScope.() -> Unit = { Text("Thử lại") }
    internal val retryAccentLambda: @Composable RowScope.() -> Unit = { Text("Thử lại", color = Accent) }
}
