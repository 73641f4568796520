/*
 * Saves one pending share into notes on the IO dispatcher, then shows a toast with the number of
 * notes added or a friendly error.
 */
package com.selvalio.ags.ui.main

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.PendingShare
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.view.NoteDeleteQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Xử lý một lần share: lưu notes, báo kết quả qua toast. */
suspend fun reportShareResult(shareCtx: Context, session: AGSSession, sh: PendingShare) {
    val (n, err) = withContext(Dispatchers.IO) { shareToNotes(shareCtx, session, sh) }
    // A count of zero or less picks the failure text, built from the returned error.
    val msg = if (n > 0) "Đã thêm $n ghi chú"
              else "Không thêm được: ${NoteDeleteQueue.friendly(err)}"
    AppToast.show(msg)
}
