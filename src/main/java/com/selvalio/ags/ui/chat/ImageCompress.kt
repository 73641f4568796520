package com.selvalio.ags.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Nén ảnh client-side thành JPEG, cạnh dài tối đa [MAX_EDGE], chất lượng [QUALITY].
 */
object ImageCompress {
    const val MAX_EDGE = 1280
    const val QUALITY = 60

    /**
     * Nén [uri] (từ cam/gallery) thành file JPEG [out].
     * Trả về true nếu nén + ghi xong; false nếu lỗi (uri không mở được, decode fail ...).
     */
    fun compress(ctx: Context, uri: Uri, out: File): Boolean {
        var full: Bitmap? = null
        var resized: Bitmap? = null
        var result: Bitmap? = null
        try {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Chỉ đọc kích thước: decodeStream trả null ở chế độ này, nên chỉ coi stream null là lỗi.
            (ctx.contentResolver.openInputStream(uri) ?: return false).use { BitmapFactory.decodeStream(it, null, opts) }
            // Non-positive bounds mean the stream was not a decodable image, so it fails before a
            // full decode.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return false

            // Decode với inSampleSize để tiết kiệm RAM.
            val decodeOpts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(opts.outWidth, opts.outHeight)
            }
            // Each pass opens a fresh stream because the bounds pass already consumed the first
            // one.
            full = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) } ?: return false

            // Đọc EXIF để lật/xoay lại — cam điện thoại lưu rotation trong EXIF, không rotate vật lý.
            val orientation = runCatching {
                ctx.contentResolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
                    ?: ExifInterface.ORIENTATION_NORMAL
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            val (deg, flip) = orientationSteps(orientation)
            val r = if (deg == 0 && !flip) {
                full
            } else {
                // Rotation is applied before the horizontal flip, the same order that
                // orientationSteps and applySteps assume.
                val m = Matrix().apply { if (deg != 0) postRotate(deg.toFloat()); if (flip) postScale(-1f, 1f) }
                Bitmap.createBitmap(full, 0, 0, full.width, full.height, m, true)
            }
            result = r

            val (tw, th) = target(r.width, r.height)
            val scaled = if (tw != r.width || th != r.height) Bitmap.createScaledBitmap(r, tw, th, true) else r
            resized = scaled

            return FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        } catch (_: Throwable) {
            return false
        } finally {
            // Identity checks stop a bitmap from being recycled twice, since r may be full and
            // scaled may be r.
            if (resized != null && resized !== result) resized.recycle()
            if (result != null && result !== full) result.recycle()
            full?.recycle()
        }
    }

    // Tính inSampleSize — lũy thừa 2 lớn nhất sao cho cạnh dài sau decode vẫn ≥ MAX_EDGE,
    // để BitmapFactory pre-downsize trước, đỡ tốn RAM hơn decode full rồi mới resize.
    fun sampleSize(w: Int, h: Int, maxEdge: Int = MAX_EDGE): Int {
        if (w <= 0 || h <= 0) return 1
        val longEdge = maxOf(w, h)
        var s = 1
        // For 4000×3000, 4000/2=2000 ≥ 1280 gives s=2, and 4000/4=1000 < 1280 stops the loop, so
        // decode yields 2000×1500.
        while ((longEdge / (s * 2)) >= maxEdge) s *= 2
        return s
    }

    fun target(w: Int, h: Int, maxEdge: Int = MAX_EDGE): Pair<Int, Int> {
        val longEdge = maxOf(w, h)
        if (longEdge <= maxEdge) return Pair(w, h)
        val scale = maxEdge.toDouble() / longEdge
        // For 2000×1500, scale 0.64 gives 1280×960. maxOf(1, …) keeps a very thin image from
        // reaching 0 px.
        return Pair(maxOf(1, Math.round(w * scale).toInt()), maxOf(1, Math.round(h * scale).toInt()))
    }

    /**
     * Quy đổi giá trị EXIF Orientation (TAG_ORIENTATION) sang (rotate độ theo chiều kim đồng hồ,
     * có phải flip ngang không). 1 là "đã đúng chiều", không cần xử lý.
     */
    fun orientationSteps(orientation: Int): Pair<Int, Boolean> = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> Pair(90, false)
        ExifInterface.ORIENTATION_ROTATE_180 -> Pair(180, false)
        ExifInterface.ORIENTATION_ROTATE_270 -> Pair(270, false)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Pair(0, true)
        // A vertical flip equals a 180° turn followed by a horizontal flip.
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> Pair(180, true)
        ExifInterface.ORIENTATION_TRANSPOSE -> Pair(90, true)
        ExifInterface.ORIENTATION_TRANSVERSE -> Pair(270, true)
        else -> Pair(0, false)
    }

    /**
     * Áp các bước xoay/lật lên mảng pixel [px] (w×h, theo hàng): xoay [deg] độ theo chiều kim
     * đồng hồ từng nấc 90°, rồi lật ngang nếu [flip]. Trả về (pixel mới, rộng, cao).
     */
    fun applySteps(px: IntArray, w: Int, h: Int, deg: Int, flip: Boolean): Triple<IntArray, Int, Int> {
        var cur = px
        var cw = w
        var ch = h
        // Negative angles are normalised, so -90 becomes 270, i.e. three 90° turns. Any remainder
        // below 90 is dropped.
        repeat(((deg % 360 + 360) % 360) / 90) {
            val nw = ch
            val nh = cw
            val next = IntArray(cur.size)
            for (y in 0 until ch) {
                for (x in 0 until cw) {
                    // In a clockwise turn, source (x, y) lands at row x, column ch-1-y of the new
                    // ch-wide image.
                    next[x * nw + (ch - 1 - y)] = cur[y * cw + x]
                }
            }
            cur = next
            cw = nw
            ch = nh
        }
        if (flip) {
            val flipped = IntArray(cur.size)
            for (y in 0 until ch) {
                for (x in 0 until cw) {
                    flipped[y * cw + (cw - 1 - x)] = cur[y * cw + x]
                }
            }
            cur = flipped
        }
        return Triple(cur, cw, ch)
    }
}
