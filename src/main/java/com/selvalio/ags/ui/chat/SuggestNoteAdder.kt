package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.auth.AGSSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Đẩy ảnh làm media của một ghi chú nhanh. ------------ */
private suspend fun suggestNoteAdder(
  ctx: Context,
  sg: Suggest,
  session: AGSSession,
  toast: MutableState<String?>,
) {
  // runCatching turns any upload failure, other than cancellation, into the error toast instead of
  // throwing.
  val r = runCatching { withContext(Dispatchers.IO) { suggestUploader(ctx, sg, session) } }
  r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
  // A null exception message leaves the text ending right after the colon.
  toast.value = if (r.isSuccess) "Đã thêm vào ghi chú" else "Không thêm được ghi chú: ${r.exceptionOrNull()?.message ?: ""}"
}
