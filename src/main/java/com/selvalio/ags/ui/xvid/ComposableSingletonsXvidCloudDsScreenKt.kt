/*
 * Holds ready-made composable lambdas for the cloud video screen. Each is stored in a field of
 * this object, created once when the object initialises, so every read returns the same instance.
 * The LazyItemScope lambdas fill list rows: a spacer, a ChuaMoView row and a loading card. The
 * RowScope lambdas are blue button labels, and the last one is a white title.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvalio.ags.ui.theme.AgsColors

/**
 * Các lambda composable dùng chung của XvidCloudDsScreen.
 */
object `ComposableSingletons$XvidCloudDsScreenKt` {
  // Khoảng trống trong danh sách
  internal val `lambda$-1112010784`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(18.dp))
  }

  /**
   * Row showing ChuaMoView; it uses nothing from the item scope.
   */
  internal val `lambda$1686701288`: @Composable LazyItemScope.() -> Unit = {
      ChuaMoView()
  }

  // Nội dung thẻ đang tải: vòng xoay + chữ
  internal val `lambda$-492768856`: @Composable () -> Unit = {
      Column(
          modifier = Modifier.fillMaxWidth().padding(vertical = 11.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
          // The indicator is 20 dp with a 2 dp stroke, and the column's spacedBy keeps it 8 dp
          // above the text.
          CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color(0xFF8E8E93),
            strokeWidth = 2.dp,
          )
          // The text colour comes from Sec rather than a literal like the indicator's.
          Text(
            "Đang tải…",
            modifier = Modifier,
            color = Sec,
            fontSize = 15.sp,
          )
      }
  }

  /**
   * Passes the loading content above to Card. That field is read only when the row composes, after
   * this object is initialised.
   */
  internal val `lambda$954363621`: @Composable LazyItemScope.() -> Unit = {
      Card(`lambda$-492768856`)
  }

  /**
   * "Create" label at regular weight, 17 sp, the same size as the cancel label.
   */
  internal val `lambda$1393125714`: @Composable RowScope.() -> Unit = {
      Text(
          "Tạo",
          modifier = Modifier,
          color = AgsColors.blue,
          fontSize = 17.sp,
      )
  }

  /**
   * The cancel label differs from the create label only by its SemiBold weight.
   */
  internal val `lambda$808354064`: @Composable RowScope.() -> Unit = {
      Text(
          "Huỷ",
          modifier = Modifier,
          color = AgsColors.blue,
          fontSize = 17.sp,
          fontWeight = FontWeight.SemiBold,
      )
  }

  /**
   * White "New video" title. It has no scope receiver, so it fits any plain () -> Unit slot.
   */
  internal val `lambda$823934955`: @Composable () -> Unit = {
      Text(
          "Video mới",
          modifier = Modifier,
          color = Color.White,
          fontSize = 17.sp,
          fontWeight = FontWeight.SemiBold,
      )
  }
}
