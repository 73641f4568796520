/*
 * Keeps a fixed set of button labels and symbols as composable content lambdas, each stored once
 * in a single object so every caller shares the same instance. Each lambda emits one Text with its
 * own size, weight or color. None reads state or takes arguments, so any Row-based slot, such as
 * button content, can take them directly.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.selvalio.ags.ui.theme.AgsColors

/**
 * Cached composable button contents (labels and symbols) used by the AgsFreeChip UI.
 */
 object ComposableSingletonsAgsFreeChip {

     /**
      * Bold 16sp, matching its counterpart below so the two arrows render at the same size.
      */
     internal val prevArrowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "‹",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

     internal val nextArrowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "›",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

     /**
      * No color is set, so the glyph uses the surrounding content color.
      */
     internal val crossLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "✕",
            fontSize = 12.sp
        )
    }

     /**
      * Blue at 13sp, the same style as the lambda at editLabel.
      */
     internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "xoá",
            color = AgsColors.blue,
            fontSize = 13.sp
        )
    }

     /**
      * No fontSize is set, so the size comes from the ambient text style.
      */
     internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Đóng",
            color = AgsColors.blue,
            fontWeight = FontWeight.SemiBold
        )
    }

     internal val editLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "sửa",
            color = AgsColors.blue,
            fontSize = 13.sp
        )
    }

     /**
      * A bold 16sp plus sign, separate from the longer label below that carries its own plus
      * prefix.
      */
     internal val plusLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "+",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

     internal val addRuleLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "+ Thêm quy tắc",
            color = AgsColors.blue,
            fontWeight = FontWeight.SemiBold
        )
    }

     /**
      * A 12sp triangle paired with the one below; neither sets a color.
      */
     internal val moveUpLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "▲",
            fontSize = 12.sp
        )
    }

     internal val moveDownLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "▼",
            fontSize = 12.sp
        )
    }

     /**
      * White at 0.7 alpha, dimmer than the blue labels.
      */
     internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Hu\u1ef7",
            color = Color.White.copy(alpha = 0.7f)
        )
    }

     /**
      * SemiBold blue with the ambient size, the same style as closeLabel.
      */
     internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Lưu",
            color = AgsColors.blue,
            fontWeight = FontWeight.SemiBold
        )
    }
}
