package com.selvalio.ags.ui.view

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.UIQueueClient

/** Đánh dấu tệp là "đã xem". */
internal suspend fun markFileSeen(ctx: Context, session: AGSSession, c: String, p: String) {
    // Exceptions from markSeen propagate to the caller; nothing is caught here.
    UIQueueClient.markSeen(ctx, session, c, p)
}
