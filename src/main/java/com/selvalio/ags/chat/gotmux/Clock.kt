package com.selvalio.ags.chat.gotmux

/**
 * Seam đồng hồ đơn điệu (mặc định [System.nanoTime]). [source] gán được để thay
 * nguồn thời gian (vd. test trả giá trị giả trên JVM thuần).
 *
 * Khởi tạo không phụ thuộc Android; [installAndroid] chuyển sang bản elapsedRealtime.
 */
object Clock {
    @Volatile
    var source: TimeSource =
        object : TimeSource {
            // nanoTime has an arbitrary origin, so only differences between readings are
            // meaningful; dividing by 1_000_000 converts nanoseconds to milliseconds.
            override fun nowMs(): Long = System.nanoTime() / 1_000_000
        }

    fun nowMs(): Long = source.nowMs()

    fun nowSec(): Double = nowMs() / 1000.0

    /** Chuyển sang đồng hồ đơn điệu của Android. */
    fun installAndroid() {
        source = object : TimeSource {
            // elapsedRealtime counts from boot and includes deep sleep.
            override fun nowMs(): Long = android.os.SystemClock.elapsedRealtime()
        }
    }
}
