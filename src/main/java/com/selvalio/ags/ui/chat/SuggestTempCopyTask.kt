package com.selvalio.ags.ui.chat

import android.content.Context
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use

/** Copy nội dung URI của gợi ý vào file tạm; trả false nếu không mở được URI hoặc có lỗi. */
internal suspend fun suggestTempCopyTask(ctx: Context, sg: Suggest, temp: File): Boolean {
    return runCatching {
        // A null stream makes the block return false instead of throwing.
        ctx.contentResolver.openInputStream(sg.uri)?.use { input ->
            temp.outputStream().use { out -> input.copyTo(out) }
        } ?: return@runCatching false
        true
    }.getOrDefault(false)
}
