package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.net.HostClient

/**
 * Đồng bộ cờ đính kèm với host qua `AttachFlags.dongBo`.
 */
suspend fun syncAttachFlags(ctx: Context, client: HostClient): AttachFlags.Ket =
    AttachFlags.dongBo(ctx, client)
