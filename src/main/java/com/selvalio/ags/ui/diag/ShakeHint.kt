package com.selvalio.ags.ui.diag

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Gợi ý lắc máy để mở chẩn đoán.
 *
 * Singleton này giữ cờ sẵn sàng (bắt lắc đã bật) và cờ gợi ý (banner đáy đang hiện).
 * Gợi ý hiện tối đa [ShakeHintCounter.TOI_DA] lần; số đếm lưu trong SharedPreferences
 * qua [ShakeHintCounter].
 */
object ShakeHint {
    /** Cờ: bắt lắc đã sẵn sàng; khi tắt mọi tiếng lắc bị bỏ qua. */
    var sanSang: Boolean = false

    /** Cờ: banner gợi ý đang hiện — đọc trực tiếp bởi Composable. */
    var asking: Boolean by mutableStateOf(false)
        private set

    var lastShakeMs: Long? = null
        private set

    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("ags.shake", Context.MODE_PRIVATE)

    /**
     * Xử lý một tiếng lắc: qua cổng [ShakeHintGate], rồi hiện gợi ý nếu chưa đủ
     * [ShakeHintCounter.TOI_DA] lần. Gọi [onHaptic] khi gợi ý được hiện.
     */
    fun xuLyLac(ctx: Context, onHaptic: () -> Unit = {}) {
        if (!sanSang) return
        if (asking) return
        val now = System.currentTimeMillis()
        // The flags are checked above, so only the 1500 ms gap decides here.
        if (!ShakeHintGate.chapNhanLac(lastShakeMs, now, false, true)) return
        // This is stamped even after the limit is reached, so every accepted shake restarts the
        // wait.
        lastShakeMs = now
        val p = prefs(ctx)
        // A stored 9 gives (true, 10); a stored 10 gives (false, 10) and nothing is written.
        val (hien, moi) = ShakeHintCounter.tiep(ShakeHintCounter.doc(p))
        if (!hien) return
        onHaptic()
        ShakeHintCounter.ghi(p, moi)
        asking = true
    }

    /** Đóng lớp gợi ý. */
    fun dong() {
        asking = false
    }

    /**
     * Mô phỏng [n] lần lắc liên tiếp qua cùng lối [xuLyLac], mỗi lần cách 3 giây; mốc lần
     * trước được xoá để cổng không chặn. [sanSang] được bật trước khi chạy.
     */
    fun moPhong(ctx: Context, n: Int, scope: CoroutineScope = CoroutineScope(Dispatchers.Main)) {
        scope.launch {
            sanSang = true
            lastShakeMs = null
            // An n of zero or less simulates no shake but still leaves sanSang on.
            repeat(maxOf(0, n)) { i ->
                asking = false
                // This is cleared each round so the gate never blocks, but each simulated shake
                // still counts toward TOI_DA.
                lastShakeMs = null
                xuLyLac(ctx)
                if (i < n - 1) {
                    // 2500 ms shown plus 500 ms hidden makes the 3 s spacing; the last banner
                    // stays open.
                    delay(2500)
                    asking = false
                    delay(500)
                }
            }
        }
    }

    /** Đặt lại trạng thái trước khi kiểm thử. */
    fun resetForTest() {
        sanSang = false
        asking = false
        lastShakeMs = null
    }
}
