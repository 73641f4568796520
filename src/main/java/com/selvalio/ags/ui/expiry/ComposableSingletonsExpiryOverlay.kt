/*
 * Holds two fixed composable lambdas, each run inside a RowScope such as a button's content,
 * drawing a single 17 sp semibold Text label.
 */
package com.selvalio.ags.ui.expiry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Nhãn các nút trong ExpiryOverlay.
 */
internal object ComposableSingletonsExpiryOverlay {
    @JvmField
    val lambda659394187: @Composable RowScope.() -> Unit = @Composable {
        // Label that leads to the personal profile page.
        Text("Vào trang Cá nhân", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
    @JvmField
    val lambda1771854910: @Composable RowScope.() -> Unit = @Composable {
        // Label for logging out or switching to another account.
        Text("Đăng xuất / Đổi tài khoản", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
