package com.selvalio.ags.ui.diag

/**
 * Nhận diện "lắc máy" từ mẫu gia tốc (x, y, z, thời điểm).
 * Rule: |g| vượt ngưỡng và đổi chiều trong cửa sổ ngắn, có hồi (cooldown) để 1 cú lắc = 1 kích hoạt.
 */
class ShakeDetector(
    private val thresholdG: Float = 2.7f,
    private val windowMs: Long = 700L,
    private val cooldownMs: Long = 1500L,
) {
    private var firstMs = 0L
    private var hits = 0
    private var px = 0f; private var py = 0f; private var pz = 0f
    /**
     * Starts far in the past so the cooldown cannot block the first shake.
     */
    private var lastShakeMs = -1_000_000_000L

    /** Trả true đúng 1 lần cho mỗi cú lắc thật (sau cooldown). */
    fun onSample(x: Float, y: Float, z: Float, nowMs: Long): Boolean {
        // Gravity alone gives about 1 g, so the 2.7 threshold needs a strong jerk.
        val g = kotlin.math.sqrt(x * x + y * y + z * z) / 9.80665f
        if (g < thresholdG) return false
        if (nowMs - lastShakeMs < cooldownMs) return false           // vừa kích rồi → chờ hết cooldown
        // A strong sample arriving after the window has expired restarts counting as a new first
        // hit.
        if (hits != 0 && nowMs - firstMs <= windowMs) {
            val dot = px * x + py * y + pz * z                       // < 0 = đổi chiều so với mẫu trước
            px = x; py = y; pz = z
            // A same-direction sample only moves the reference vector and is not counted.
            if (dot >= 0f) return false
            // Two strong samples in opposite directions within 700 ms fire once.
            hits++
            if (hits >= 2) {
                hits = 0; lastShakeMs = nowMs
                return true
            }
            return false
        }
        firstMs = nowMs
        hits = 1
        px = x; py = y; pz = z
        return false
    }
}
