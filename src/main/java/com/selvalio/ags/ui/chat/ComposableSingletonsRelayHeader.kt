package com.selvalio.ags.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selvalio.ags.ui.theme.AgsColors

// Composable lambda singletons used by RelayHeader.
internal object ComposableSingletonsRelayHeaderKt {
    /**
     * The red label marks turning the relay off as the destructive choice.
     */
    val turnOffLabel: @Composable RowScope.() -> Unit = {
        Text("Tắt relay", color = AgsColors.red)
    }

    /** `{ Text("Để yên") }`: nút giữ nguyên relay. */
    val keepLabel: @Composable RowScope.() -> Unit = {
        Text("Để yên")
    }

    /** `{ Text("Tắt remote relay?") }`: tiêu đề hộp thoại xác nhận. */
    val turnOffTitle: @Composable () -> Unit = {
        Text("Tắt remote relay?")
    }

    /**
     * Turning off stops remote commands for every chat in the account; re-enabling is per chat.
     */
    val turnOffBody: @Composable () -> Unit = {
        Text("Tắt relay là TẮT LUÔN nhận lệnh từ xa của MỌI cuộc chat trong tài khoản, không riêng cuộc chat này. Bật lại phải bật từng cuộc chat.")
    }
}
