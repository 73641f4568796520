package com.selvalio.ags.ui.wellness

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Tính các đoạn vận động/ngồi yên theo từng phút trong ngày từ số bước.
 */
object ActivityMath {

    /** Số bước mỗi phút để tính là đi nhanh. */
    const val BRISK_CADENCE = 100

    /** Số bước tối thiểu trong một phút để tính là vận động. */
    const val ACTIVE_MIN_STEPS = 20

    /** Số phút nghỉ tối thiểu sau một lần ngồi lâu. */
    const val BREAK_GOAL = 5

    /** Đoạn ngồi dài hơn mức này không tính là ngồi lâu. */
    private const val MAX_SIT = 240

    /**
     * UNKNOWN minutes (no steps, not observed) break runs and belong to none.
     */
    private const val UNKNOWN = 0
    private const val STILL = 1
    private const val ACTIVE = 2

    /**
     * Chia các phút 0..nowMin thành các đoạn liên tiếp cùng trạng thái (vận động hoặc ngồi yên);
     * phút không rõ trạng thái bị bỏ qua.
     */
    fun runs(steps: Map<Int, Int>, observed: Set<Int>, nowMin: Int): List<Run> {
        if (nowMin < 0) return emptyList()
        // Covers minutes 0..nowMin inclusive. With 20 steps a minute is ACTIVE, with 5 it is
        // STILL, and an observed 0 is also STILL.
        val st = IntArray(nowMin + 1) { m ->
            if ((steps[m] ?: 0) >= ACTIVE_MIN_STEPS) ACTIVE
            else if (m in observed || (steps[m] ?: 0) > 0) STILL else UNKNOWN
        }
        // The first and last minute are never filled, since both neighbours are needed.
        var m = 1
        while (m < nowMin) {
            // Một phút ngồi yên kẹp giữa hai phút vận động được coi là vận động.
            if (st[m] == STILL && st[m - 1] == ACTIVE && st[m + 1] == ACTIVE) st[m] = ACTIVE
            m++
        }
        val out = ArrayList<Run>()
        var i = 0
        while (i <= nowMin) {
            if (st[i] == UNKNOWN) { i++; continue }
            val a = i; val k = st[i]
            // end is exclusive. For S S A this gives Run(false,0,2) and Run(true,2,3).
            while (i <= nowMin && st[i] == k) i++
            out.add(Run(k == ACTIVE, a, i))
        }
        return out
    }

    /** Một đoạn phút liên tiếp, [start, end). */
    data class Run(val active: Boolean, val start: Int, val end: Int) {
        val minutes: Int get() = end - start
    }

    /** Một lần đi bộ cùng tổng số bước. */
    data class Walk(val start: Int, val minutes: Int, val steps: Int) {
        /**
         * Integer division: 250 steps over 3 minutes is 83, so not brisk.
         */
        val cadence: Int get() = if (minutes > 0) steps / minutes else 0
        val brisk: Boolean get() = cadence >= BRISK_CADENCE
    }

    fun walks(runs: List<Run>, steps: Map<Int, Int>): List<Walk> =
        runs.filter { it.active }.map { r ->
            Walk(r.start, r.minutes, (r.start until r.end).sumOf { steps[it] ?: 0 })
        }

    fun briskMinutes(walks: List<Walk>): Int = walks.filter { it.brisk }.sumOf { it.minutes }

    /** Một lần ngồi lâu; breakMinutes là độ dài đoạn vận động ngay sau đó, null nếu vẫn đang ngồi. */
    data class Sit(val start: Int, val minutes: Int, val breakMinutes: Int?) {
        val end: Int get() = start + minutes
        /**
         * An ongoing sit (null break) is never ok.
         */
        val ok: Boolean get() = (breakMinutes ?: 0) >= BREAK_GOAL
    }

    fun longSits(runs: List<Run>, limit: Int, nowMin: Int): List<Sit> {
        val out = ArrayList<Sit>()
        runs.forEachIndexed { i, r ->
            if (r.active || r.minutes < limit || r.minutes > MAX_SIT) return@forEachIndexed
            val next = runs.getOrNull(i + 1)
            out.add(when {
                // Adjacent runs differ in state, so this next run is active. A gap of unknown
                // minutes drops the sit.
                next != null && next.start == r.end -> Sit(r.start, r.minutes, next.minutes)
                // Only the last run can be ongoing: its end is nowMin + 1.
                next == null && r.end > nowMin -> Sit(r.start, r.minutes, null)
                else -> return@forEachIndexed
            })
        }
        return out
    }

    /** Điểm 0..100: trung bình tỉ lệ đạt mục tiêu bước và phút đi nhanh, mỗi phần tối đa 1. */
    fun heart(steps: Int, brisk: Int, stepGoal: Int, briskGoal: Int): Int {
        // maxOf(1, goal) avoids dividing by zero. With 6000/8000 steps and 30/20 brisk minutes,
        // (0.75 + 1.0) / 2 gives 88.
        val s = (steps.toDouble() / maxOf(1, stepGoal)).coerceAtMost(1.0)
        val b = (brisk.toDouble() / maxOf(1, briskGoal)).coerceAtMost(1.0)
        return ((s + b) / 2 * 100).roundToInt()
    }

    /** Phút trong ngày sang dạng "HH:mm". */
    fun hm(min: Int) = String.format(Locale.US, "%02d:%02d", (min / 60) % 24, min % 60)
}
