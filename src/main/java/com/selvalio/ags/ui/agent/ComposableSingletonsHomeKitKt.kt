/*
 * Provides three composable lambdas with empty bodies, each built once under its own key. Callers
 * can pass them where a content slot is required but nothing should be drawn.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$HomeKitKt` {
  /**
   * Invoking this emits no UI. The three fields differ only in their keys.
   */
  @Suppress("UNCHECKED_CAST")
  internal val emptyContent1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          434012376,
          false,
      ) @Composable {
      } as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val emptyContent2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -1994353829,
          false,
      ) @Composable {
      } as Function2<Composer, Int, Unit>

  @Suppress("UNCHECKED_CAST")
  internal val emptyContent3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -1421290971,
          false,
      ) @Composable {
      } as Function2<Composer, Int, Unit>
}
