package com.selvalio.ags.ui.chat

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat

/** Theo dõi ảnh CHỤP MÀN HÌNH mới trong MediaStore.
 *  Nhận diện theo relative_path hoặc tên file (chứa "screenshot", "screen_shot",
 *  "ảnh chụp"); chỉ nhận ảnh MỚI ≤8s và chưa từng thấy. */
object ScreenshotSource {
    /**
     * Any folder path containing "screenshot" matches, but file names must start with
     * "screenshot"; "screen_shot" and "ảnh chụp" may appear anywhere in the name.
     */
    fun isScreenshotPath(relPath: String?, name: String?): Boolean {
        val p = (relPath ?: "").lowercase()
        val n = (name ?: "").lowercase()
        if (p.contains("pictures/ags")) return false        // bỏ qua thư mục ảnh của app
        return p.contains("screenshot") || n.startsWith("screenshot") ||
            n.contains("screen_shot") || n.contains("ảnh chụp")
    }

    fun granted(ctx: Context): Boolean {
        val perm = if (Build.VERSION.SDK_INT >= 33)
            Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
    }

    fun permission(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE

    /** Ảnh mới nhất nếu ≲8s gần đây và nhận diện là screenshot. */
    fun latest(ctx: Context, seenIds: MutableSet<Long>): Uri? = runCatching {
        val proj = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.DATE_ADDED,
        )
        // Any query failure, such as a denied permission or an unsupported column, is caught by
        // runCatching and yields null.
        ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            proj, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC")?.use { c ->
            if (!c.moveToFirst()) return null
            // Column indexes follow the order of proj.
            val id = c.getLong(0)
            // Only the single newest row is checked, and an id already delivered returns null, so
            // each screenshot is reported once.
            if (id in seenIds) return null
            val added = c.getLong(3)
            // DATE_ADDED is in seconds, so milliseconds are divided by 1000. For example,
            // added=1000 and now=1009 gives 9 > 8, which counts as stale.
            val fresh = (System.currentTimeMillis() / 1000L - added) <= 8
            if (fresh && isScreenshotPath(c.getString(2), c.getString(1))) {
                // The id is recorded only when accepted. Stale or non-matching rows stay
                // unrecorded.
                seenIds.add(id)
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
            } else null
        }
    }.getOrNull()

    /** Thumbnail nhỏ (sample 4x, cạnh dài 220px) — KHÔNG decode full. */
    fun thumb(ctx: Context, uri: Uri): Bitmap? = runCatching {
        val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
        ctx.contentResolver.openInputStream(uri)?.use { s ->
            BitmapFactory.decodeStream(s, null, opts)?.let { bmp ->
                val maxDim = 220f
                // Scales by the longer side and may enlarge small images. For example, 1080x2400
                // sampled by 4 becomes 270x600, then sc=220/600 gives 99x220.
                val sc = maxDim / maxOf(bmp.width, bmp.height)
                Bitmap.createScaledBitmap(
                    bmp, (bmp.width * sc).toInt().coerceAtLeast(1),
                    (bmp.height * sc).toInt().coerceAtLeast(1), true)
            }
        }
    }.getOrNull()
}
