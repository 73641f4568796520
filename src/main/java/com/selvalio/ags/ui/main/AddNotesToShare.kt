package com.selvalio.ags.ui.main

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.PendingShare
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.view.NoteDeleteQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thêm nội dung gói chia sẻ thành ghi chú (chạy trên Dispatchers.IO), rồi báo
 * số ghi chú đã thêm hoặc lỗi qua toast.
 */
internal suspend fun addNotesToShare(
        shareCtx: Context,
        session: AGSSession,
        sh: PendingShare,
    )
    {
        // Note creation runs on IO; the toast is shown after the work returns.
        val (n: Int, err: String?) =
            withContext(Dispatchers.IO)
            { shareToNotes(shareCtx, session, sh) }
        // Zero notes counts as failure, even when err is null.
        AppToast.show(
                if (n > 0)
                    "Đã thêm ${n} ghi chú"
                else
                    "Không thêm được: ${NoteDeleteQueue.friendly(err)}")
    }
