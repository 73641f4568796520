/*
 * Provides one cached RowScope slot that renders a single fixed text label.
 */
package com.selvalio.ags.ui.personal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("ObjectLiteralToLambda", "UnusedReceiverParameter", "UNCHECKED_CAST")
internal object `ComposableSingletons$DeviceInfoScreenKt` {
  /**
   * The Text is redrawn unless changed masked with 0x11 equals 16 while the composer is skipping.
   */
  internal val `lambda$_1876908627`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1876908627, false, { _: RowScope, it: Composer, changed: Int ->
      if ((changed and 0x11) != 16 || !it.skipping) {
        Text(
          text = "Gửi về cho Claude",
        )
      } else {
        it.skipToGroupEnd()
      }
    }) as Function3<RowScope, Composer, Int, Unit>
}
