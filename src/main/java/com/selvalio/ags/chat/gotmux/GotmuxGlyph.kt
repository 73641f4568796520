package com.selvalio.ags.chat.gotmux

import android.graphics.Paint
import kotlin.math.floor
import kotlin.math.max

/**
 * PURE HELPER: metric ô glyph cố định + geometry lưới.
 *
 * Monospace: cellW đo bằng measureText nguyên chuỗi N ký tự rồi chia N;
 * cols = floor(usableW / cellW). Các công thức khác đều không-Android ⇒ test được
 * trên JVM thuần; [cellW] nhận [Paint] runtime.
 */
object GotmuxGlyph {

    /** Chuỗi mẫu đo độ rộng ô. */
    const val SAMPLE: String = "WWWWWWWWWWWWWWWW" // 16 ký tự

    /** Padding trái/phải khung vẽ (dp). */
    const val H_PAD_DP: Float = 4f

    /** Chiều rộng ô glyph = measureText(SAMPLE)/SAMPLE.length (cố định theo font runtime). */
    fun cellW(paint: Paint): Float = paint.measureText(SAMPLE) / SAMPLE.length

    /** Khung hữu dụng khi vẽ lưới: frameW trừ đệm hai bên (tối thiểu 1px). */
    fun usableWidth(frameW: Float, padPx: Float): Float = max(1f, frameW - 2 * padPx)

    /** Số ô thật sự vẽ được trên khung. floor (phần dư không vẽ). Sàn ≥ minCols. */
    fun colsThatFit(frameW: Float, cellW: Float, padPx: Float, minCols: Int): Int {
        // A non-positive width returns minCols instead of dividing by zero.
        if (cellW <= 0f) return minCols
        val usable = usableWidth(frameW, padPx)
        // Example: frame 400, pad 4, cell 9.6 gives usable 392; 392/9.6 = 40.83, floored to 40
        // columns.
        return max(minCols, floor(usable / cellW).toInt())
    }

    /** true nếu [cols] ô rộng [cellW] vừa khung hữu dụng. */
    fun fitsCols(frameW: Float, cellW: Float, cols: Int, padPx: Float): Boolean {
        if (cellW <= 0f || cols <= 0) return false
        // The 0.001 slack stops float rounding from rejecting a row that exactly fills the usable
        // width.
        return cols * cellW <= usableWidth(frameW, padPx) + 0.001f // dung sai fp
    }
}
