/*
 * Holds reusable composable lambdas as stored object properties: undo and redo labels with
 * matching icons, a custom slider thumb, and two small hint texts colored Sec. Each val is
 * initialized once, so a caller passing one into a slot gets the same instance across
 * recompositions instead of a new lambda.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsXvidSuaView {
  val undoText: @Composable () -> Unit = {
    Text(
        "Hoàn tác",
    )
  }
  /**
   * contentDescription is null, so screen readers get no label from the icon itself; the
   * AutoMirrored vector flips in right-to-left layouts.
   */
  val undoIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Undo,
        contentDescription = null,
    )
  }
  val redoText: @Composable () -> Unit = {
    Text(
        "Làm lại",
    )
  }
  val redoIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Redo,
        contentDescription = null,
    )
  }
  /**
   * Takes a SliderState to fit the Slider thumb slot signature but never reads it, so the thumb
   * looks the same at every value: a 28.dp white circle with a 2.dp shadow, shadow applied before
   * background so both use CircleShape.
   */
  val sliderThumb: @Composable (SliderState) -> Unit = {
    Box(
        Modifier
            .size(28.dp)
            .shadow(2.dp, CircleShape)
            .background(Color.White, CircleShape),
    )
  }
  val audioHintText: @Composable () -> Unit = {
    Text(
        "Nghe ngay trong bản xem. Âm lượng chỉ áp trên iPhone/xuất MP4 (web phát 100%).",
        color = Sec,
        fontSize = 12.sp,
    )
  }
  /**
   * The LazyItemScope receiver fits LazyListScope item content; padding(16.dp, 8.dp) means 16.dp
   * horizontal and 8.dp vertical.
   */
  val listItemText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Danh sách này lấy từ máy tính — cần kết nối máy tính để chọn.",
        modifier = Modifier.padding(16.dp, 8.dp),
        color = Sec,
        fontSize = 13.sp,
    )
  }
}
