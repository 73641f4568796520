package com.selvalio.ags.ui.chat

/**
 * GominalChipSpecs — hằng số thiết kế của chip gominal.
 */
object GominalChipSpecs {

    // ── Kích thước & chữ ──
    const val FONT_SP = 13
    const val PAD_V_DP = 6          // vertical padding
    const val PAD_H_DP = 12         // horizontal padding
    const val BOTTOM_PADDING_DP = 10 // paddingBottom

    // ── Màu cố định ──
    const val MOI_BG_ARGB: Long = 0xFFB5F23D            // #b5f23d opaque
    const val MOI_FG_ARGB: Long = 0xFF000000            // #000000
    const val CU_FG_R: Float = 0.66f; const val CU_FG_G: Float = 0.88f; const val CU_FG_B: Float = 0.15f
    const val CU_BG_ALPHA: Float = 0.85f                // rgba(.66,.88,.15,.85)
    const val COMET_STROKE_DP = 2
    const val COMET_TAIL_START = 0.75f
    const val COMET_COLOR_CLEAR = 0x00FFFFFF            // trắng trong suốt
    /**
     * 0xFFFFFFFF is a Long literal above the Int range; toInt() keeps the bits, giving -1.
     */
    val COMET_COLOR_WHITE: Int = 0xFFFFFFFF.toInt()
    const val COMET_HEAD_POS = 1.0f

    // ── Sao chổi — lệch góc bắt đầu ──
    const val COMET_START_OFFSET_DEG = -90f

    // ── Thời lượng sao chổi ──
    const val COMET_DURATION_MS = 2200

    // Góc xoay: -90° + angle
    fun matrixRotateDeg(angle: Float): Float = COMET_START_OFFSET_DEG + angle

    // Trả về [inset, inset, w, h, r]: rect thu vào nửa nét, r = h/2.
    fun capsuleStrokeRect(width: Float, height: Float, strokeW: Float): FloatArray {
        // Insetting by half the stroke keeps it inside the bounds: 100×30 with stroke 2 gives [1,
        // 1, 98, 28, 14]; the sizes never go below 0.
        val inset = strokeW / 2f
        val w = (width - strokeW).coerceAtLeast(0f); val h = (height - strokeW).coerceAtLeast(0f)
        return floatArrayOf(inset, inset, w, h, h / 2f)
    }
}
