/*
 * Holds two shared composable blocks for the delete-account sheet: a RowScope slot that shows a
 * cancel label, and a padded white 13sp warning paragraph. Each is built once and reused wherever
 * it is passed as slot content.
 */
package com.selvalio.ags.ui.personal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ObjectLiteralToLambda", "UnusedReceiverParameter", "UNCHECKED_CAST")
internal object `ComposableSingletons$DeleteAccountSheetKt` {
  /**
   * The body is skipped only when changed masked with 0x11 equals 16 and the composer is skipping.
   * For example, changed 16 with skipping true goes to skipToGroupEnd, while changed 17 redraws
   * the Text.
   */
  internal val `lambda$1585096998`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1585096998, false, { _: RowScope, it: Composer, changed: Int ->
      if ((changed and 0x11) != 16 || !it.skipping) {
        Text(
          text = "Huỷ",
        )
      } else {
        it.skipToGroupEnd()
      }
    }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Previous output is reused only when changed masked with 3 equals 2 and the composer is
   * skipping, so changed 0 or 3 always redraws the warning.
   */
  internal val `lambda$1390235134`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1390235134, false) {
    it: Composer, changed: Int ->
      if ((changed and 3) != 2 || !it.skipping) {
        Text(
          text = "Xoá tài khoản là xoá hẳn, không lấy lại được. Mọi dự án, cuộc chat, máy đã gắn và kho tri thức gắn với tài khoản này sẽ mất.",
          modifier = Modifier.padding(
            all = 16.dp,
          ),
          color = Color.White,
          fontSize = 13.sp,
        )
      } else {
        it.skipToGroupEnd()
      }
  } as Function2<Composer, Int, Unit>
}
