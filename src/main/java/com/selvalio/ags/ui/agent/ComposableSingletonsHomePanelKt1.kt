/*
 * Stores one reusable composable that takes a Color. It passes AssetIcon the recent-folder.svg
 * asset, an 18 dp size and that colour, so each caller picks the tint while the lambda is created
 * only once.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$HomePanelKt$1` {
  @Suppress("UNCHECKED_CAST")
  internal val recentFolderIcon: Function3<Color, Composer, Int, Unit> =
      composableLambdaInstance(
          -1833929202,
          false,
      ) @Composable { it: Color ->
        AssetIcon("recent-folder.svg", 18.dp, it)
      } as Function3<Color, Composer, Int, Unit>
}
