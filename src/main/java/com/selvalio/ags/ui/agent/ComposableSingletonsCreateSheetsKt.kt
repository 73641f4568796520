/*
 * Keeps a single reusable composable, with no parameters, that draws a close icon whose content
 * description is Đóng.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

internal object CreateSheetsSingletons {
  @Suppress("UNCHECKED_CAST")
  internal val closeIcon: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -73052013,
          false,
      ) @Composable {
        // Tinting white at 0.8 alpha leaves the icon slightly translucent instead of pure white.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Đóng",
            tint = Color.White.copy(alpha = 0.8f),
        )
      } as Function2<Composer, Int, Unit>
}
