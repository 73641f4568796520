/*
 * Caches two content blocks for the ledger sheet. The first is a padded 17sp white paragraph about
 * remaining days. The second is a padded column that stacks an intro line, one bullet per
 * GIA_HAN_BULLETS entry and a closing note in the secondary color. Both blocks run their body
 * unless changed masked with 3 equals 2 and the composer is skipping.
 */
package com.selvalio.ags.ui.personal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ObjectLiteralToLambda", "UnusedReceiverParameter", "UNCHECKED_CAST")
internal object `ComposableSingletons$LedgerSheetKt` {
  internal val `lambda$_80156968`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-80156968, false) {
    it: Composer, changed: Int ->
      if ((changed and 3) != 2 || !it.skipping) {
        Text(
          text = "Số ngày còn được dùng AGS. Về 0 ngày là khóa. Gia hạn bằng cách cộng thêm ngày vào tài khoản.",
          modifier = Modifier.padding(
            all = 16.dp,
          ),
          color = Color.White,
          fontSize = 17.sp,
        )
      } else {
        it.skipToGroupEnd()
      }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_756110015`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-756110015, false) {
    it: Composer, changed: Int ->
      if ((changed and 3) != 2 || !it.skipping) {
        // The Column puts 10dp between each pair of children, so with three bullet entries there
        // are five texts and four 10dp gaps.
        Column(
          modifier = Modifier.padding(
            all = 16.dp,
          ),
          verticalArrangement = Arrangement.spacedBy(
            space = 10.dp,
          ),
        ) {
          Text(
            text = "Cô Hạnh chưa có kế hoạch thu phí phần mềm. Anh chị có thể tăng hạn mức ngày hoàn toàn miễn phí bằng cách tham gia các hoạt động cộng đồng như:",
            color = Color.White,
            fontSize = 17.sp,
          )
          // Iterates the list in order and emits one Text per entry, prefixed by a bullet and two
          // spaces; an empty list leaves only the intro and the note.
          GIA_HAN_BULLETS.forEach {
            Text(
              text = "•  ${it}",
              color = Color.White,
              fontSize = 17.sp,
            )
          }
          Text(
            text = "(Lưu ý, AGS không tiết lộ \"công thức tặng ngày\" cho các hoạt động này để tránh tình trạng lạm dụng chính sách)",
            color = secondary,
            fontSize = 17.sp,
          )
        }
      } else {
        it.skipToGroupEnd()
      }
  } as Function2<Composer, Int, Unit>
}
