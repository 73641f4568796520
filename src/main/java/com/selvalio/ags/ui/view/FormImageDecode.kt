/*
 * Decodes image files into Compose ImageBitmaps: one helper decodes at full size and turns any
 * failure into null, while loadBitmap reads the bounds first and then downsamples.
 */
package com.selvalio.ags.ui.view

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlin.math.ceil
import android.graphics.Bitmap

/** Giải mã file ảnh thành ImageBitmap; null nếu không giải mã được. */
private suspend fun decodeFormImage(f: File): ImageBitmap? = runCatching { BitmapFactory.decodeFile(f.path)?.asImageBitmap() }.getOrNull()

internal fun loadBitmap(f: File): ImageBitmap? {
    // The first pass only reads the width and height into o, without building a bitmap.
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, o)
    // For example, 4000x3000 gives ceil(2.5) = 3. If the bounds read fails, the size is -1, the
    // ceil result is 0, and maxOf keeps the sample size at 1.
    val s = maxOf(1, ceil(maxOf(o.outWidth, o.outHeight) / 1600.0).toInt())
    // RGB_565 has no alpha channel.
    val b = BitmapFactory.Options().apply { inSampleSize = s; inPreferredConfig = Bitmap.Config.RGB_565 }
    return BitmapFactory.decodeFile(f.path, b)?.asImageBitmap()
}
