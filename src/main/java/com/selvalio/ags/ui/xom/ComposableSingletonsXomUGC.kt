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

/**
 * Composable lambdas for the user-content menus. Each captures nothing, so one shared instance
 * serves every use.
 */
internal object ComposableSingletonsXomUGC {

  /**
   * Draws nothing. It fills a composable slot with empty content.
   */
  internal val `lambda$841736090`: @Composable () -> Unit = {
  }

  internal val `lambda$_1415891653`: @Composable RowScope.() -> Unit = {
    Text(text = "Thôi", color = XomColors.accent)
  }

  internal val `lambda$728005398`: @Composable () -> Unit = {
    Text(text = "Báo cáo nội dung này vì…",
         color = Color.White,
         fontSize = 17.sp,
         fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$754886116`: @Composable RowScope.() -> Unit = {
    Text(text = "Thôi", color = XomColors.accent)
  }

  internal val `lambda$_544349953`: @Composable () -> Unit = {
    Text(text = "Chặn người này?",
         color = Color.White,
         fontSize = 17.sp,
         fontWeight = FontWeight.SemiBold)
  }

  internal val `lambda$_330482113`: @Composable () -> Unit = {
    Text(text = "Báo cáo")
  }

  /**
   * With a null contentDescription, accessibility services skip this icon, so the text label alone
   * has to name the action.
   */
  internal val `lambda$_1845185150`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Flag, contentDescription = null,
         modifier = Modifier.size(size = 18.dp))
  }

  internal val `lambda$_1291770058`: @Composable () -> Unit = {
    Text(text = "Chặn người này", color = XomColors.red)
  }

  /**
   * Only the block icon and its label use XomColors.red. The flag icon keeps the default tint.
   */
  internal val `lambda$_927475271`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Block, contentDescription = null,
         modifier = Modifier.size(size = 18.dp), tint = XomColors.red)
  }

  internal val `lambda$584258255`: @Composable RowScope.() -> Unit = {
    Text(text = "Bỏ chặn",
         color = XomColors.accent,
         fontSize = 14.sp)
  }
}
