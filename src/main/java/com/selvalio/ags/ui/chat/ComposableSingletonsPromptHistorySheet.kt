/*
 * Holds composable lambdas for the prompt history sheet, each built once on the object so callers
 * reuse the same instance across recompositions. The rows, shaped as LazyItemScope extensions, go
 * straight into lazy list items, and the rest are no-op slot contents.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambda singletons used by PromptHistorySheet.
internal object ComposableSingletonsPromptHistorySheetKt {
    /**
     * No-op content for a slot that requires a lambda but should show nothing.
     */
    val emptyContent: @Composable () -> Unit = @Composable {}

    /** Empty state of the favorites tab. */
    val noFavoritesRow: @Composable (LazyItemScope.() -> Unit) = @Composable {
        // The third positional argument is the text color, so Sec tints this hint.
        Text(
            "Chưa có yêu thích. Bấm ♥ trên một prompt ở Chat / Dự án / Tất cả để " +
                "gắn vào đây.",
            Modifier.padding(vertical = 12.dp),
            Sec,
            fontSize = 16.sp,
        )
    }

    /** Shown when the current chat has no project. */
    val noProjectRow: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Text(
            "Cuộc chat này không thuộc dự án.",
            Modifier.padding(vertical = 12.dp),
            Sec,
            fontSize = 16.sp,
        )
    }

    /** Loading row while more prompts are being fetched. */
    val loadingMoreRow: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Row(Modifier.padding(vertical = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
            // Positional arguments are modifier, color and stroke width, giving a 14 dp spinner
            // with a 2 dp stroke.
            CircularProgressIndicator(
                Modifier.size(14.dp),
                Sec,
                2.dp
            )
            // The leading spaces in the string make the gap after the spinner.
            Text("  Đang tìm thêm…", color = Sec, fontSize = 12.sp)
        }
    }

    /**
     * Takes a Color but ignores it, like the two lambdas below.
     */
    val emptyColorContent1: @Composable (Color) -> Unit = @Composable {}

    val emptyColorContent2: @Composable (Color) -> Unit = @Composable {}

    val emptyColorContent3: @Composable (Color) -> Unit = @Composable {}
}
