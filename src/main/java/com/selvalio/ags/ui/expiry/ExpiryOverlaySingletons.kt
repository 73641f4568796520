/*
 * Holds three composable row lambdas as object properties, so each label lambda is created once
 * and reused wherever it is passed.
 */
package com.selvalio.ags.ui.expiry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Nhãn cho các nút của lớp phủ hết hạn.
object ExpiryOverlaySingletons {
    /**
     * Log out or switch account label; the 17 sp semibold style is repeated in each lambda, so
     * change all three together.
     */
    val lambda1771854910: @Composable RowScope.() -> Unit = {
        Text(
            "Đăng xuất / Đổi tài khoản",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * Label for going to the personal page.
     */
    val lambda659394187: @Composable RowScope.() -> Unit = {
        Text(
            "Vào trang Cá nhân",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * Health and leaderboard label; the walking emoji is part of the string itself.
     */
    val lambda756926438: @Composable RowScope.() -> Unit = {
        Text(
            "🚶 Sức khoẻ & đua top",
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
