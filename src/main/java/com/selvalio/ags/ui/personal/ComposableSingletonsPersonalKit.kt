/*
 * Keeps one shared composable that draws an auto-mirrored back arrow tinted with AgsColors.blue.
 * It has a content description so accessibility services can announce it.
 */
package com.selvalio.ags.ui.personal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvalio.ags.ui.theme.AgsColors

@Suppress("ObjectLiteralToLambda", "UnusedReceiverParameter", "UNCHECKED_CAST")
internal object `ComposableSingletons$PersonalKitKt` {
  internal val `lambda$_1751884873`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1751884873, false) {
    it: Composer, changed: Int ->
      if ((changed and 3) != 2 || !it.skipping) {
        // The AutoMirrored variant flips in right-to-left layouts, so the arrow keeps pointing
        // toward the leading edge.
        Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = "Quay lại",
          tint = AgsColors.blue,
        )
      } else {
        it.skipToGroupEnd()
      }
  } as Function2<Composer, Int, Unit>
}
