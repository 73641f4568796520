package com.selvalio.ags.ui.diag

/**
 * Cổng quyết có nhận một tiếng lắc không: không nhận khi chưa sẵn sàng, khi lớp gợi ý đang
 * mở, hoặc khi cách lần nhận trước chưa đủ 1500 ms.
 */
object ShakeHintGate {
    fun chapNhanLac(lastMs: Long?, nowMs: Long, asking: Boolean, sanSang: Boolean): Boolean {
        if (!sanSang) return false        // bắt lắc chưa bật
        if (asking) return false          // lớp gợi ý đang mở ⇒ câm
        // A null last stamp always passes, a gap of exactly 1500 ms passes, and a negative gap
        // does not.
        return lastMs == null || nowMs - lastMs >= 1500L
    }
}
