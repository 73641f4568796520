package com.selvalio.ags.ui.agent

import androidx.compose.runtime.Composable
import com.selvalio.ags.data.ConvTarget

// ─── Item thống nhất cho danh sách ────────────────────────────────────────────
internal data class MRow(
    val id: String,
    val title: String,
    val subtitle: String?,
    val icon: @Composable (Boolean) -> Unit,
    val target: ConvTarget,
    val os: String?,
    val onClick: () -> Unit,
    /** Menu riêng của ô (nhận hàm đóng menu); null = không có. */
    val extraMenu: (@Composable (dismiss: () -> Unit) -> Unit)? = null,
)
