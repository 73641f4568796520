/*
 * Keeps one composable built once and reused, which draws a small cloud icon followed by a
 * semibold label about connecting remotely. Its RowScope receiver fits it to a slot that lays out
 * content in a row.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ConnectHelpSingletons {
  /**
   * The cast restores the slot's Function3 type. The body ignores the RowScope receiver and only
   * emits the icon and the text.
   */
  @Suppress("UNCHECKED_CAST")
  internal val connectRemotelyLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1944628617,
          false,
      ) @Composable { _: RowScope ->
        Icon(
            imageVector = Icons.Default.Cloud,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        // The two leading spaces in the label put a gap between the 16 dp icon and the words.
        Text(
            text = "  Kết nối qua đường từ xa",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
      } as Function3<RowScope, Composer, Int, Unit>
}
