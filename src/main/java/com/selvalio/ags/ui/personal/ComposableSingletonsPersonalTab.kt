/*
 * Holds two shared slots for the personal tab: a RowScope slot that renders a login label, and a
 * plain block that calls DebugActionsSection.
 */
package com.selvalio.ags.ui.personal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvalio.ags.debug.DebugActionsSection

@Suppress("ObjectLiteralToLambda", "UnusedReceiverParameter", "UNCHECKED_CAST")
internal object `ComposableSingletons$PersonalTabKt` {
  internal val `lambda$_1428655857`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1428655857, false, { _: RowScope, it: Composer, changed: Int ->
      if ((changed and 0x11) != 16 || !it.skipping) {
        Text(
          text = "Đăng nhập",
        )
      } else {
        it.skipToGroupEnd()
      }
    }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * DebugActionsSection is called with no arguments here, so its content comes from its own code.
   * Skipping depends only on changed masked with 3 equalling 2 together with composer.skipping.
   */
  internal val `lambda$519327867`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(519327867, false) {
    it: Composer, changed: Int ->
      if ((changed and 3) != 2 || !it.skipping) {
        DebugActionsSection()
      } else {
        it.skipToGroupEnd()
      }
  } as Function2<Composer, Int, Unit>
}
