package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Các lambda composable dùng chung của XvidAgentGan.
 */
object `ComposableSingletons$XvidAgentGanKt` {
  // Nhãn của nút hoàn tác
  internal val undoLabel: @Composable RowScope.() -> Unit = {
      Text(
          "Hoàn tác",
          modifier = Modifier,
      )
  }
}
