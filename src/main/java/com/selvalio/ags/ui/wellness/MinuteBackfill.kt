package com.selvalio.ags.ui.wellness

import kotlin.math.ceil

/**
 * Chia số bước theo phút trong ngày (0..1439).
 */
object MinuteBackfill {

    /**
     * Delta từ bộ đếm tích luỹ: `counter − savedCounter` khi counter ≥ savedCounter.
     * [savedCounter] < 0 (chưa có mốc) hoặc [counter] < 0 ⇒ 0; counter hụt (xoay vòng) ⇒ 0.
     */
    fun deltaOnCounter(counter: Float, savedCounter: Float): Int = when {
        savedCounter < 0f || counter < 0f -> 0   // chưa có mốc / không hỗ trợ
        counter < savedCounter -> 0              // xoay vòng ⇒ chờ tick kế
        else -> (counter - savedCounter).toInt()
    }

    /**
     * Dồn toàn bộ [delta] vào phút [nowMin]. Trả map phút→delta (rỗng khi delta ≤ 0
     * hoặc [nowMin] ngoài 0..1439).
     */
    fun lumpIntoMinute(delta: Int, nowMin: Int): Map<Int, Int> {
        if (delta <= 0 || nowMin !in 0 until 1440) return emptyMap()
        return mapOf(nowMin to delta)
    }

    /**
     * Trải [delta] lên các phút sau [savedMin] tới [nowMin]: rải trên mọi phút khi trung bình
     * ≥ 20 bước/phút, không thì dồn vào ceil(delta/80) phút cuối. Chỉ giữ phút trong 0..[nowMin]
     * có giá trị > 0. Khoảng rỗng/[savedMin] không hợp lệ ⇒ lump vào [nowMin].
     */
    fun distribute(delta: Int, savedMin: Int, nowMin: Int): Map<Int, Int> {
        if (delta <= 0 || nowMin !in 0 until 1440) return emptyMap()
        if (savedMin < 0 || savedMin >= nowMin) return lumpIntoMinute(delta, nowMin)
        // span is at least 1 here because savedMin < nowMin, which keeps coerceIn(1, span) valid.
        val span = nowMin - savedMin
        // Integer division: 39 steps over 2 minutes gives 19, so they are not spread.
        val deltaPerMin = delta / span
        val spreadable = deltaPerMin >= 20
        val pts = if (spreadable) {
            HealthSend.spread(delta, savedMin + 1, span)   // trải khắp khoảng
        } else {
            // Dồn vào n phút cuối, n = ceil(delta/80) trong giới hạn [1, span].
            val n = ceil(delta.toDouble() / 80).toInt().coerceIn(1, span)
            // The window ends at nowMin, e.g. delta 200 gives n = 3, covering minutes nowMin-2 to
            // nowMin.
            HealthSend.spread(delta, (nowMin - n + 1).coerceAtLeast(0), n)
        }
        // Entries dropped here are not redistributed, so the result may sum to less than delta.
        return pts.filter { it.m in 0..nowMin && it.v > 0 }.associate { it.m to it.v }
    }

    /** Phần thiếu `targetTotal − sum(existing)` dồn vào [nowMin]; thiếu ≤ 0 ⇒ map rỗng. */
    fun reconcileGap(existing: Map<Int, Int>, targetTotal: Int, nowMin: Int): Map<Int, Int> =
        lumpIntoMinute(targetTotal - existing.values.sum(), nowMin)
}
