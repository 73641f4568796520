package com.selvalio.ags.ui.chat

import androidx.compose.runtime.Composable

/** 1 item của thanh công cụ: [key] định danh item, [content] = composable của nút. */
class TbItem(val key: String, val content: @Composable () -> Unit)
