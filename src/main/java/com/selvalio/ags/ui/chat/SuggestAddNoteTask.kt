package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Upload ảnh gợi ý trên Dispatchers.IO rồi báo kết quả qua toast.
internal suspend fun suggestAddNoteTask(
    ctx: Context,
    sg: Suggest,
    s: AGSSession,
    toast: MutableState<String?>,
) {
    // runCatching also catches cancellation, which is rethrown below.
    val ok = runCatching {
        withContext(Dispatchers.IO) { suggestUploadTask(ctx, sg, s) }
    }
    ok.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    // A null error message leaves nothing after the colon.
    toast.value = if (ok.isSuccess) "Đã thêm vào ghi chú" else "Không thêm được ghi chú: ${ok.exceptionOrNull()?.message.orEmpty()}"
}
