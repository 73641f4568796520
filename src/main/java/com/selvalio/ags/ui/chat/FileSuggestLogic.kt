package com.selvalio.ags.ui.chat

/**
 * Tiện ích thuần (không Android) cho gợi ý file.
 */
object FileSuggestLogic {
    /**
     * The comparison is strict: a gap of exactly 1500 ms is not a duplicate.
     */
    const val DUPLICATE_WINDOW_MS = 1500L
    const val SCREENSHOT_PREFIX = "chup-man-hinh-"

    /** Có phải mục chụp màn hình mới đập trùng (cách lần trước <1.5s) không? */
    fun isDuplicate(name: String, nowMs: Long, lastMs: Long): Boolean =
        name.startsWith(SCREENSHOT_PREFIX) && nowMs - lastMs < DUPLICATE_WINDOW_MS
}
