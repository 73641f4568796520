/*
 * Caches bitmaps by string key in an LRU cache bounded by bytes.
 */
package com.selvalio.ags.ui.zalo

import android.graphics.Bitmap
import android.util.LruCache

internal object AvatarCache {
    /**
     * The capacity is max heap divided by 32, with a floor of 2,097,152 bytes, so a 256 MiB heap
     * gives 8 MiB.
     */
    val lru: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(((Runtime.getRuntime().maxMemory() / 32).toInt()).coerceAtLeast(2_097_152)) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
}
