package com.selvalio.ags.ui.chat

import android.content.Context
import android.database.ContentObserver
import android.os.Handler

import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.HashSet

// Khi kho ảnh thay đổi, thêm ảnh chụp màn hình mới nhất chưa thấy vào danh sách gợi ý.
class SuggestObserver internal constructor(
    private val handler: Handler,
    private val ctx: Context,
    private val seen: HashSet<Long>,
    private val suggests: SnapshotStateList<Suggest>,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // Checked when the change arrives, not when the delayed read runs, so a toggle within the
        // 700 ms still lets the read happen.
        if (!FileSuggestPrefs.on(ctx) || !ScreenshotSource.granted(ctx)) return
        // Đợi 700ms rồi mới đọc ảnh chụp mới nhất.
        handler.postDelayed({
            // No unseen screenshot ends the task quietly, and a null thumbnail drops it too.
            val uri = ScreenshotSource.latest(ctx, seen) ?: return@postDelayed
            val bitmap = ScreenshotSource.thumb(ctx, uri)
            if (bitmap != null) {
                suggests.add(Suggest(System.nanoTime(), uri, bitmap))
            }
        }, 700)
    }
}
