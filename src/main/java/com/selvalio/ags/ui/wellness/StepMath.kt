package com.selvalio.ags.ui.wellness

import java.util.Locale
import kotlin.ranges.coerceIn

/**
 * Thuần (không Android/state). TYPE_STEP_COUNTER là counter "từ lúc reboot" → quy
 * về "hôm nay" bằng baseline ĐÚNG ngày; reboot (sensor reset, counter lùi)
 * thì giữ bước đã đếm (carry). [reconcile] chạy mỗi event.
 */
object StepMath {

    /** Counter thô [counter] rơi ở đâu so [baseline] cùng ngày → bước hôm nay lúc đó (0 nếu lùi/reset). */
    fun today(counter: Float, baseline: Float?): Int =
        if (baseline == null || counter < baseline) 0 else (counter - baseline).toInt()

    /** Nhãn ngắn: "1.2k" từ ngưỡng 1000, dưới đó là số thường (6210→"6.2k"). */
    fun badge(steps: Int): String = if (steps >= 1000) {
        // Locale.US keeps the decimal point a dot, and %.1f rounds, so 1950 gives "2.0k" and 999
        // stays "999".
        String.format(Locale.US, "%.1fk", steps / 1000.0)
    } else {
        steps.toString()
    }

    /**
     * Vá baseline/carry mỗi sensor event.
     * Trả (baseline, carry, todaySteps) mới:
     * - [base] null → điểm xuất phát, today = carry.
     * - counter lùi (reboot) → carry = max(carry, lastSteps), reset mốc, không đếm.
     * - còn lại → carry giữ, today = carry + (counter - baseline), baseline giữ.
     */
    fun reconcile(
        counter: Float,
        base: Float?,
        carry: Int,
        lastSteps: Int,
    ): Triple<Float, Int, Int> = when {
        // On the first event of a day the raw counter becomes the baseline, so today starts from
        // the carried count and not from the total since boot.
        base == null -> Triple(counter, carry, carry)
        counter < base -> {
            // After a reboot the counter restarts near zero. Taking the larger value keeps what
            // was already shown, so carry 0 and lastSteps 5200 give 5200, and the new low counter
            // becomes the baseline.
            val c = maxOf(carry, lastSteps)
            Triple(counter, c, c)
        }
        else -> Triple(base, carry, carry + (counter - base).toInt())
    }

    /** % mục tiêu bước (0..999), 0 nếu mục tiêu không dương. */
    fun percent(steps: Int, goal: Int): Int =
        if (goal > 0) (steps * 100 / goal).coerceIn(0, 999) else 0
}
