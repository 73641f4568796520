package com.selvalio.ags.ui.chat

/**
 * Tính cỡ chữ TỐI ĐA + lưới cột×hàng cho khung terminal MOBILE, để chứa đủ ≥[MIN_COLUMNS] cột
 * không tràn mép.
 *
 * PURE (chỉ number) — KHÔNG phụ thuộc Android. `charWidthAtSize100` = bề ngang 1 ký tự ở cỡ chữ 100px.
 */
object TermGridMath {
    /** Sàn cột tối thiểu. */
    const val MIN_COLUMNS = 46

    /** CỠ CHỮ TỐI ĐA mà vẫn giữ đủ ≥[minColumns] cột trong [widthPx].
     *  Solve thẳng: columns ∝ width / (size * charWidthAtSize100/100) → size = width /
     *  (minColumns * charWidthAtSize100/100). Thêm vòng nhích xuống để chống sai số cận biên.
     *  Input không hợp lệ → 20f; sàn 8f. */
    fun maxFontPx(
        widthPx: Float,
        minColumns: Int = MIN_COLUMNS,
        charWidthAtSize100: Float,
    ): Float {
        // A width of 10 px or less, or a non-positive char width, returns a fixed 20f instead of
        // dividing.
        if (widthPx <= 10f || charWidthAtSize100 <= 0f) return 20f
        // Example: charWidthAtSize100 = 60 gives per = 0.6; widthPx 552 with 46 columns gives size
        // 20, and 552 / 12 = 46 columns exactly.
        val per = charWidthAtSize100 / 100f  // px chiều rộng mỗi cột / 1px cỡ chữ
        // size LỚN NHẤT sao cho columns(size) >= minColumns.
        // columns(size) = floor(width / (per*size)) >= minColumns
        //   ⟺ per*size*minColumns <= width (gần đúng cận trên) → size ≤ width / (minColumns*per).
        var size = widthPx / (minColumns * per)
        // Nhích xuống nếu floor() đẩy cột xuống < minColumns do lệch phần nguyên.
        while (size > 8f && (Math.floor((widthPx / (per * size)).toDouble()).toInt() < minColumns)) {
            // Steps of 0.05f; the loop stops at 8f, so a very narrow width can return a size
            // holding fewer than minColumns columns.
            size -= 0.05f
        }
        return size.coerceAtLeast(8f)
    }

    /** Cỡ chữ ĐỂ LẤP ĐẦY [widthPx] với đúng [columns] cột — cột ÍT cỡ chữ LỚN, cột NHIỀU co để KHÔNG
     *  tràn mép. Solve thẳng (cùng kỹ thuật maxFontPx): size = width / (columns * per), rồi nhích
     *  xuống chống sai số/floor. Input không hợp lệ → 13f; sàn 3f. */
    fun fontPxForColumns(widthPx: Float, columns: Int, charWidthAtSize100: Float): Float {
        // Invalid input returns a fixed 13f rather than dividing by zero or a negative.
        if (widthPx <= 10f || columns < 1 || charWidthAtSize100 <= 0f) return 13f
        val per = charWidthAtSize100 / 100f
        var size = widthPx / (columns * per)
        // Nhích xuống nếu floor() đẩy cột xuống < columns do lệch phần nguyên (chống tràn mép).
        while (size > 3f && (Math.floor((widthPx / (per * size)).toDouble()).toInt() < columns)) {
            size -= 0.05f
        }
        // The 3f floor wins over the column count, so a large columns value on a narrow width may
        // still overflow.
        return size.coerceAtLeast(3f)
    }

    /** (cột, hàng) của khung MOBILE rộng [widthPx] cao [heightPx] ở cỡ chữ [fontPx].
     *  Cột = floor(rộng / bề ngang ô), hàng = floor(cao / (fontPx * [cellHeightFactor])).
     *  Sàn [minColumns] cột, [minRows] hàng. Input không hợp lệ → null. */
    fun mobileGrid(
        widthPx: Float,
        heightPx: Float,
        fontPx: Float,
        charWidthAtSize100: Float,
        cellHeightFactor: Float = 1.2f,
        minColumns: Int = 46,
        minRows: Int = 10,
    ): Pair<Int, Int>? {
        if (widthPx <= 10f || heightPx <= 10f || fontPx <= 0f || charWidthAtSize100 <= 0f) return null
        val per = charWidthAtSize100 / 100f
        // Clamping to at least 1 px bounds the column count by widthPx when fontPx is tiny.
        val advance = (fontPx * per).coerceAtLeast(1f)
        val cellH = (fontPx * cellHeightFactor).coerceAtLeast(1f)
        // The minColumns floor can report more columns than physically fit the width.
        val cols = (Math.floor((widthPx / advance).toDouble()).toInt()).coerceAtLeast(minColumns)
        val rows = (Math.floor((heightPx / cellH).toDouble()).toInt()).coerceAtLeast(minRows)
        return cols to rows
    }
}
