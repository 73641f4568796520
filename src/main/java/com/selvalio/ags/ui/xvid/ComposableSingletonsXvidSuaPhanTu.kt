/*
 * Holds fixed composable lambdas as object properties: two RowScope labels colored with PXanh at
 * 17.sp, only the first SemiBold, and a centered white title. Each lambda is created once, so
 * passing one into a slot hands over the same instance on every recomposition.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

object ComposableSingletonsXvidSuaPhanTu {
  /**
   * The RowScope receiver matches the content slot of Material buttons, so this can be passed
   * directly as a button's content.
   */
  val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "Lưu",
        color = PXanh,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
  }
  val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "Huỷ",
        color = PXanh,
        fontSize = 17.sp,
    )
  }
  /**
   * fillMaxWidth with TextAlign.Center centers the text across the full width its slot allows.
   */
  val editTitleText: @Composable () -> Unit = {
    Text(
        "Sửa chữ",
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
  }
}
