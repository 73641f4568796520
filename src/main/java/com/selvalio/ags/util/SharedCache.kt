package com.selvalio.ags.util

import android.content.Context
import java.io.File

/**
 * Thư mục cache/shared: nơi duy nhất FileProvider ("<package>.files", res/xml/file_paths) mở cho
 * app khác. Tệp muốn chia sẻ được chép vào đây; [clean] dọn những gì đã cũ.
 */
object SharedCache {
    private const val MAX_AGE_MS = 24 * 60 * 60 * 1000L

    private fun root(ctx: Context) = File(ctx.cacheDir, "shared").apply { mkdirs() }

    /** Thư mục con [name] trong cache chia sẻ, tạo nếu chưa có. */
    fun dir(ctx: Context, name: String): File = File(root(ctx), name).apply { mkdirs() }

    /**
     * Tệp nằm trong cache chia sẻ thì trả lại chính nó (kể cả khi chưa được ghi, như ảnh máy ảnh);
     * tệp ở chỗ khác được chép vào một thư mục riêng trong đó, giữ nguyên tên.
     */
    fun shareable(ctx: Context, file: File): File {
        val root = root(ctx).canonicalFile
        if (file.canonicalFile.startsWith(root)) return file
        val dest = File(dir(ctx, "copy-${System.nanoTime()}"), file.name)
        file.copyTo(dest, overwrite = true)
        return dest
    }

    /** Xoá những gì trong cache chia sẻ đã không đổi quá một ngày. */
    fun clean(ctx: Context) {
        val cutoff = System.currentTimeMillis() - MAX_AGE_MS
        root(ctx).listFiles()?.forEach { f ->
            val newest = f.walkTopDown().maxOfOrNull { it.lastModified() } ?: 0L
            if (newest < cutoff) f.deleteRecursively()
        }
    }
}
