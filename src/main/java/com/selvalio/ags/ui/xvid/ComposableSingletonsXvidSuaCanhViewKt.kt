/*
 * Holds ready-made composable slot lambdas as fields of one object, so each value is built once
 * and the same instance is reused wherever it is passed as content. The fields share no state, and
 * none of them reads input. The receiver-typed fields fit Row-scoped slots, and the
 * SliderState-typed field fits a slider thumb slot but ignores its argument. The rest are plain
 * content lambdas that draw text, icon rows or a busy row.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$XvidSuaCanhViewKt` {
    /**
     * The RowScope receiver lets this value be passed only to slots that supply a Row scope, such
     * as a Material3 button's content, and not to plain content slots.
     */
    val `lambda$546527180`: @Composable RowScope.() -> Unit = {
        Text("Xo\u00e1 c\u1ea3nh", color = CDo, fontSize = 17.sp)
    }

    /**
     * This has the same shape as the label above but uses the SemiBold weight, so the two row
     * labels differ in emphasis as well as in colour.
     */
    val `lambda$_1503881718`: @Composable RowScope.() -> Unit = {
        Text("Gi\u1eef l\u1ea1i", color = CXanh, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * fillMaxWidth is needed for the centred alignment to centre the text across the whole slot;
     * without it the text box only wraps its content, and the centring has no visible effect.
     */
    val `lambda$598864964`: @Composable () -> Unit = {
        Text(
            "C\u00f3 th\u1ec3 Ho\u00e0n t\u00e1c. Media c\u1ee7a c\u1ea3nh kh\u00f4ng b\u1ecb xo\u00e1 kh\u1ecfi d\u1ef1 \u00e1n.",
            modifier = Modifier.fillMaxWidth(),
            color = CSec,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }

    // Slider thumb: white circle with a small shadow
    val `lambda$_1005801755`: @Composable (SliderState) -> Unit = {
        Box(
            Modifier
                .size(28.dp)
                .shadow(2.dp, CircleShape)
                .background(Color.White, CircleShape)
        )
    }

    /**
     * This uses the smaller 12sp size with CSec, matching the note below, so both read as
     * secondary hint text.
     */
    val `lambda$2045097494`: @Composable () -> Unit = {
        Text(
            "D\u1ef1ng ngay tr\u00ean m\u00e1y, c\u00f3 ch\u1eef + hi\u1ec7u \u1ee9ng ch\u1eef; ch\u01b0a c\u00f3 l\u1ecdc m\u00e0u/hi\u1ec7u \u1ee9ng h\u00ecnh (xem \u00abKhung xem th\u1eed\u00bb b\u00ean d\u01b0\u1edbi).",
            color = CSec,
            fontSize = 12.sp
        )
    }

    val `lambda$1643810888`: @Composable () -> Unit = {
        Text(
            "Khung xem th\u1eed l\u00e0 ph\u1ea3n h\u1ed3i ch\u00ednh \u2014 ch\u01b0a xem \u0111\u01b0\u1ee3c chuy\u1ec3n \u0111\u1ed9ng tr\u01b0\u1edbc khi L\u01b0u. M\u1ed7i b\u1ea3n sao c\u00f9ng video th\u00eam m\u1ed9t lu\u1ed3ng ph\u00e1t khi xem th\u1eed.",
            color = CSec,
            fontSize = 12.sp
        )
    }

    /**
     * The colour is a fixed ARGB literal rather than one of the shared colour values. UI tests
     * locate this entry by the tag "them-huy", so renaming the tag breaks those lookups.
     */
    val `lambda$1902639461`: @Composable () -> Unit = {
        Text(
            "Hu\u1ef7 ph\u1ea7n c\u00f2n l\u1ea1i",
            modifier = Modifier.testTag("them-huy"),
            color = Color(0xFFFF453A),
            fontSize = 17.sp
        )
    }

    val `lambda$1145149266`: @Composable () -> Unit = {
        Text("Th\u00eam ch\u1eef", modifier = Modifier.testTag("vao-chu"), color = CXanh, fontSize = 17.sp)
    }

    /**
     * Icon and label sit in a Row with 12dp gaps, centred vertically.
     */
    val `lambda$_426828023`: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The contentDescription is null, so accessibility services announce only the adjacent
            // label and skip the icon.
            Icon(Icons.Filled.Image, contentDescription = null, tint = CXanh)
            Text(
                "\u1ea2nh t\u1eeb Gallery",
                modifier = Modifier.testTag("vao-anh"),
                color = Color.White,
                fontSize = 17.sp
            )
        }
    }

    /**
     * This mirrors the gallery-image row and differs only in its icon and its "vao-clip" test tag.
     */
    val `lambda$_849916928`: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Videocam, contentDescription = null, tint = CXanh)
            Text(
                "Clip t\u1eeb Gallery",
                modifier = Modifier.testTag("vao-clip"),
                color = Color.White,
                fontSize = 17.sp
            )
        }
    }

    val `lambda$_1867084508`: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // No progress value is passed, so the indicator is indeterminate. Its 20dp size and
            // 2dp stroke keep it in line with the 15sp label.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CSec, strokeWidth = 2.dp)
            Text("\u0110ang chu\u1ea9n b\u1ecb t\u1ec7p\u2026", color = CSec, fontSize = 15.sp)
        }
    }
}
