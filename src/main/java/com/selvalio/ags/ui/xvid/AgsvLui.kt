package com.selvalio.ags.ui.xvid

/**
 * Chính sách lùi để gửi lại: `tiep()` đưa giây chờ 1, 2, 4, 8, 16 rồi giữ ở 30.
 */
class AgsvLui {
    var lan: Int = 0
        private set

    /** Giây chờ cho lần thử kế; tự tăng số lần. */
    fun tiep(): Double {
        // The index is clamped to the last step, so every attempt from the sixth on waits 30
        // seconds.
        val d = BAC[minOf(lan, BAC.size - 1)]
        lan += 1
        return d
    }

    /** Xoá số lần về 0. */
    fun datLai() { lan = 0 }

    companion object {
        val BAC = listOf(1.0, 2.0, 4.0, 8.0, 16.0, 30.0)
    }
}
