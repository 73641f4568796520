package com.selvalio.ags.chat.gotmux

import kotlin.math.ceil

/**
 * PURE HELPER: chiều cao ô glyph (cellH).
 *
 * Android [android.graphics.Paint.FontMetrics] có sẵn ascent (âm), descent (dương),
 * leading (dương) nên đo thật được.
 * KHÔNG Android API ⇒ test được trên JVM thuần.
 */
object GotmuxCellH {

    /** Hệ số nhân chiều cao ô khi KHÔNG dùng iosStyle. */
    const val LEGACY_FACTOR: Float = 1.15f

    /**
     * @param ascent  âm (lên), lấy [android.graphics.Paint.FontMetrics.ascent].
     * @param descent dương, lấy [android.graphics.Paint.FontMetrics.descent].
     * @param leading dương (có thể 0), lấy [android.graphics.Paint.FontMetrics.leading].
     * @param iosStyle cờ on ⇒ top=-ascent, bottom=descent+leading, snap bội density.
     *                 Tắt ⇒ cao*=[LEGACY_FACTOR].
     * @param density  scale màn (1.0 trên JVM render thô, để test metric).
     * @return chiều cao ô (px).
     */
    fun height(
        ascent: Float,
        descent: Float,
        leading: Float,
        iosStyle: Boolean,
        density: Float = 1f,
    ): Float =
        if (iosStyle) {
            // snap lên bội số density
            ceil((-ascent + descent + leading) / density) * density
        } else {
            (descent - ascent) * LEGACY_FACTOR
        }
}
