package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.QuickNotesClient
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use

/** Copy ảnh của một gợi ý vào cache rồi upload lên Quick Notes; file tạm bị xoá sau khi upload. */
internal suspend fun suggestUploadTask(ctx: Context, sg: Suggest, s: AGSSession): String {
    // The file is named by the suggestion id, so the same id reuses and overwrites one cache file.
    val f = File(ctx.cacheDir, "suggest-${sg.id}.jpg")
    ctx.contentResolver.openInputStream(sg.uri)?.use { input -> f.outputStream().use { input.copyTo(it) } }
    // The temp file is deleted whether the upload returns or throws.
    try {
        return QuickNotesClient(ctx, s).uploadMedia(f, "anh-${sg.id}.jpg")
    } finally { f.delete() }
}
