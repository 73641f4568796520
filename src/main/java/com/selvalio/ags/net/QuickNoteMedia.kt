package com.selvalio.ags.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import java.io.File

/** Tải media của quicknote về cache ứng dụng; ảnh thu nhỏ được đệm LRU trong bộ nhớ. */
object QuickNoteMedia {

    // ~1/16 bộ nhớ tối đa, tối thiểu 4 MB.
    private val thumbs = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 16).toInt().coerceAtLeast(4 * 1024 * 1024)
    ) {
        // Entries are measured in bytes to match the byte-based maximum size.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Tên tệp an toàn + tiền tố riêng "qnm-". */
    fun safeName(fileId: String): String =
        "qnm-" + fileId.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(80)

    /** Bộ giảm để cạnh dài ≈ maxPx (lũy thừa 2). */
    fun sampleSize(w: Int, h: Int, maxPx: Int): Int {
        var s = 1; val longEdge = maxOf(w, h)
        // For 4000x3000 with maxPx 1000, s goes 1→2→4 and stops at 8 (500 < 1000). The decoded
        // long edge is 1000, never below maxPx.
        while (longEdge / (s * 2) >= maxPx) s *= 2
        return s
    }

    /** Đuôi tệp theo content type. */
    fun extFor(contentType: String?): String = when (
        contentType?.substringBefore(';')?.trim()?.lowercase()
    ) {
        "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"
        "audio/mpeg" -> "mp3"; "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
        "audio/ogg" -> "ogg"; "audio/aac" -> "aac"; "audio/wav", "audio/x-wav" -> "wav"
        "audio/webm" -> "webm"; "video/mp4" -> "mp4"; "video/quicktime" -> "mov"
        else -> "bin"
    }

    private fun cached(ctx: Context, fileId: String): File? =
        ctx.cacheDir.listFiles()?.firstOrNull {
            // Any extension matches. Leftover ".part" files and empty files are skipped so an
            // interrupted download is never returned.
            it.name.startsWith(safeName(fileId) + ".") && !it.name.endsWith(".part") && it.length() > 0
        }

    /** Tải về file (cache). */
    fun fetch(ctx: Context, session: AGSSession, fileId: String): File {
        cached(ctx, fileId)?.let { return it }
        val url = AGSAuthConfig.endpoint(ctx, "api/app/quicknote/media/$fileId")
        // The data goes to ".part" first because the extension is known only from the response
        // header.
        val tmp = File(ctx.cacheDir, safeName(fileId) + ".part")
        val ext = session.http.client.newCall(session.http.authorizedBuilder(url).get().build()).execute().use { r ->
            if (!r.isSuccessful) throw Exception("HTTP ${r.code}")
            val body = r.body?.byteStream() ?: throw Exception("Tệp rỗng")
            body.use { input -> tmp.outputStream().use { out -> input.copyTo(out) } }
            extFor(r.header("Content-Type"))
        }
        val out = File(ctx.cacheDir, safeName(fileId) + "." + ext)
        if (!tmp.renameTo(out)) { tmp.delete(); throw Exception("Không lưu được tệp") }
        return out
    }

    /** Ảnh thu nhỏ (giới hạn cạnh dài) + đệm LRU. */
    fun bitmap(ctx: Context, session: AGSSession, fileId: String, maxPx: Int): Bitmap? {
        // maxPx is part of the key, so each size is cached separately.
        val key = "$fileId@$maxPx"
        thumbs.get(key)?.let { return it }
        // OutOfMemoryError empties the whole thumbnail cache. Every failure returns null instead
        // of throwing.
        return try {
            val f = fetch(ctx, session, fileId)
            // A bounds-only decode reads the dimensions without allocating pixels. A width of 0 or
            // less means the file is not a decodable image.
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, o)
            if (o.outWidth <= 0) return null
            val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(o.outWidth, o.outHeight, maxPx) }
            val bm = BitmapFactory.decodeFile(f.path, opts) ?: return null
            thumbs.put(key, bm); bm
        } catch (e: OutOfMemoryError) { thumbs.evictAll(); null }
        catch (e: Exception) { null }
    }

    /** Dọn tệp cũ của tính năng này (tiền tố "qnm-"); trả về số tệp đã xóa. */
    fun clean(ctx: Context, maxAgeDays: Int = 3, now: Long = System.currentTimeMillis()): Int {
        val files = ctx.cacheDir.listFiles() ?: return 0
        return files.filter {
            // The Long literal keeps days × milliseconds from overflowing Int. Only files actually
            // deleted are counted.
            it.name.startsWith("qnm-") && (now - it.lastModified()) > maxAgeDays * 86_400_000L
        }.count { it.delete() }
    }
}
