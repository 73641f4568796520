/*
 * Holds shared, stateless Compose snippets for the report and block flows, each built once with
 * the object. RowScope lambdas fit button content, and the plain lambdas fit title, text and icon
 * slots. Icons and labels are separate values, so a caller can pair them in one control.
 */
package com.selvalio.ags.ui.xom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsXomUGC {

  internal val emptyContent: @Composable () -> Unit = {
  }

  /**
   * Identical to blockNeverMindLabel but kept as its own value, so each dialog's dismiss text can
   * change without touching the other.
   */
  internal val reportNeverMindLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Thôi", color = XomColors.accent)
  }

  internal val reportReasonTitle: @Composable () -> Unit = {
    Text(text = "Báo cáo nội dung này vì…",
         color = Color.White,
         fontSize = 17.sp,
         fontWeight = FontWeight.SemiBold)
  }

  internal val blockNeverMindLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Thôi", color = XomColors.accent)
  }

  internal val blockConfirmTitle: @Composable () -> Unit = {
    Text(text = "Chặn người này?",
         color = Color.White,
         fontSize = 17.sp,
         fontWeight = FontWeight.SemiBold)
  }

  internal val reportLabel: @Composable () -> Unit = {
    Text(text = "Báo cáo")
  }

  /**
   * The null contentDescription makes accessibility services skip the icon, so the paired text
   * carries the meaning.
   */
  internal val flagIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Flag, contentDescription = null,
         modifier = Modifier.size(size = 18.dp))
  }

  internal val blockUserLabel: @Composable () -> Unit = {
    Text(text = "Chặn người này", color = XomColors.red)
  }

  /**
   * The red tint matches blockUserLabel's text colour, so a paired icon and label look alike.
   */
  internal val blockIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Block, contentDescription = null,
         modifier = Modifier.size(size = 18.dp), tint = XomColors.red)
  }

  /**
   * At 14.sp it is smaller than the 17.sp dialog buttons in the companion snippets.
   */
  internal val unblockLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Bỏ chặn",
         color = XomColors.accent,
         fontSize = 14.sp)
  }
}
