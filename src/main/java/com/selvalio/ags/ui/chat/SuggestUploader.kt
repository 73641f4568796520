package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QuickNotesClient
import java.io.File
import java.io.FileOutputStream

/** Chép ảnh gợi ý ra file tạm rồi tải lên ghi chú nhanh (gọi trong withContext(IO)). --------------------- */
internal suspend fun suggestUploader(
  ctx: Context,
  sg: Suggest,
  session: AGSSession,
): String {
  // The name is keyed by the suggestion id, so the same id reuses one cache file.
  val tmp = File(ctx.cacheDir, "suggest-${sg.id}.jpg")
  ctx.contentResolver.openInputStream(sg.uri)?.use { inp -> FileOutputStream(tmp).use { out -> inp.copyTo(out) } }
  try {
    return QuickNotesClient(ctx, session).uploadMedia(tmp, "anh-${sg.id}.jpg")
  } finally {
    tmp.delete()
  }
}
