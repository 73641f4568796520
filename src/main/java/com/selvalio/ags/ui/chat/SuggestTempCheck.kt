package com.selvalio.ags.ui.chat

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/** Chép ảnh gợi ý vào [temp]; false nếu không mở được ảnh hoặc có lỗi. ------------ */
internal suspend fun suggestTempCheck(ctx: Context, sg: Suggest, temp: File): Boolean {
  return runCatching {
    // A null stream leaves the function with false. Copy errors also give false through
    // getOrDefault.
    ctx.contentResolver.openInputStream(sg.uri)?.use { inp -> FileOutputStream(temp).use { out -> inp.copyTo(out) } } ?: return false
    true
  }.getOrDefault(false)
}
