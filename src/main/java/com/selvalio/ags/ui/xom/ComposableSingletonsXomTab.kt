/*
 * Keeps fixed Compose snippets as single shared lambdas so callers can pass the same slot content
 * each time instead of building a new lambda on every recomposition. Each value is created once
 * with the object, holds no state and reads nothing at call time except the XomColors values. The
 * receiver type decides where a snippet fits: RowScope ones go into button content, the
 * LazyItemScope one into a lazy list, and the plain ones into title or handle slots.
 */
package com.selvalio.ags.ui.xom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$XomTabKt` {

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Xong",
         color = XomColors.accent,
         fontWeight = FontWeight.SemiBold)
  }

  /**
   * Draws nothing, so a caller can fill a required composable slot while showing no content.
   */
  internal val emptyContent: @Composable () -> Unit = {
  }

  /**
   * This and neverMindBoldLabel show the same text and differ only in the 17.sp size and SemiBold
   * weight, so a caller picks one by the dialog's style.
   */
  internal val neverMindLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Thôi", color = XomColors.accent)
  }

  /**
   * Used as a lazy list item, it adds a fixed 16.dp vertical gap wherever the caller places it.
   */
  internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 16.dp))
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Xoá", color = XomColors.red, fontSize = 17.sp)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Huỷ",
         color = XomColors.accent,
         fontSize = 17.sp,
         fontWeight = FontWeight.SemiBold)
  }

  /**
   * Uses XomColors.red like deleteLabel, which sets it apart from the accent-coloured dismiss
   * labels.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Đóng", color = XomColors.red, fontSize = 17.sp)
  }

  internal val neverMindBoldLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Thôi",
         color = XomColors.accent,
         fontSize = 17.sp,
         fontWeight = FontWeight.SemiBold)
  }

  internal val closePostConfirmTitle: @Composable () -> Unit = {
    Text(text = "Đóng rồi không mở lại được. Muốn báo lại thì tạo bài mới. Đóng?",
         color = Color.White,
         fontSize = 17.sp,
         fontWeight = FontWeight.SemiBold)
  }

  /**
   * Padding comes before size, so the 6.dp gap sits above the 36x5 bar rather than inside it, and
   * clipping before background makes the fill follow CircleShape, which rounds both short ends
   * into a pill.
   */
  internal val sheetHandle: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(top = 6.dp)
        .size(width = 36.dp, height = 5.dp)
        .clip(shape = CircleShape)
        .background(color = Color(0xFF636366)))
  }
}
