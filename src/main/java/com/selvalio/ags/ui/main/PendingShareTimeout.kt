package com.selvalio.ags.ui.main

import androidx.compose.runtime.State
import com.selvalio.ags.data.PendingShare
import com.selvalio.ags.data.RecentChat
import com.selvalio.ags.data.SharePending
import com.selvalio.ags.ui.diag.AppToast
import kotlinx.coroutines.delay

/**
 * Hết giờ cho gói chia sẻ treo: nếu cuộc chat đã chọn sau 20s vẫn còn nguyên
 * trong gói đang chờ thì xả gói và báo lỗi.
 */
internal suspend fun pendingShareTimeout(shareDelegate: State<PendingShare?>)
    {
        // A share that has no picked chat yet is never timed out.
        val sh: PendingShare = shareDelegate.value ?: return
        val p: RecentChat = sh.picked ?: return
        delay(20_000)
        // Reference identity: a cleared, replaced or re-picked share is left alone.
        if ((SharePending.pending.value)?.picked === p)  // còn nguyên gói treo
        {
            SharePending.clear()
            AppToast.show("Không mở được cuộc chat để đính kèm")
        }
    }
