/*
 * Keeps icon and label composables as shared lambda values in a singleton, so callers can pass the
 * same instances as slot content on every recomposition.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object AppStorePanelLambdas {
  /**
   * The null content description keeps accessibility services from announcing the icon. The tint
   * is white at 92% alpha.
   */
  internal val gridIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.GridView, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White.copy(alpha = 0.92f)) }

  internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = null, tint = Color.White) }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons.
   */
  internal val closeText: @Composable RowScope.() -> Unit = { Text(text = "Đóng", color = Color(0xFF0A84FF)) }

  internal val manageText: @Composable RowScope.() -> Unit = { Text(text = "Quản lý", color = Color(0xFF0A84FF)) }

  /**
   * With no color given, this label uses the surrounding content color.
   */
  internal val retryText: @Composable RowScope.() -> Unit = { Text("Thử lại") }
}
