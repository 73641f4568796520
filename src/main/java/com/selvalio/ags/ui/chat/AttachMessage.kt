package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.net.HostClient

/**
 * Chuỗi đính kèm cho từng lượt gửi, lấy từ `AttachFlags.gat` theo cờ `newHd`/`newDoc` của phía gọi.
 */
suspend fun attachMessage(
    ctx: Context, client: HostClient,
    newHd: Boolean? = null, newDoc: Boolean? = null,
): String? = AttachFlags.gat(ctx, client, newHd, newDoc)
