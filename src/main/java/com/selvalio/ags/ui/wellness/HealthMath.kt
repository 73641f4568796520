package com.selvalio.ags.ui.wellness

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Pure math helpers (no Android).
 */
object HealthMath {

    fun age(birthdayMs: Long?, fallbackAge: Int, nowMs: Long): Int {
        if (birthdayMs == null) return fallbackAge
        val b = Calendar.getInstance().apply { timeInMillis = birthdayMs }
        val n = Calendar.getInstance().apply { timeInMillis = nowMs }
        var a = n[Calendar.YEAR] - b[Calendar.YEAR]
        // Month*100+day orders dates within a year. For example, born 15 June 2000 and now 14 June
        // 2024 gives 23.
        if (n[Calendar.MONTH] * 100 + n[Calendar.DAY_OF_MONTH] <
            b[Calendar.MONTH] * 100 + b[Calendar.DAY_OF_MONTH]) a--
        return a.coerceAtLeast(0)
    }

    /**
     * 170 cm and 65 kg give about 22.5. A height of 0 yields Infinity or NaN.
     */
    fun bmi(heightCm: Int, weightKg: Int): Double {
        val m = heightCm / 100.0
        return weightKg / (m * m)
    }

    /** Base 8000 steps, 7000 from age 60; +1000 when BMI ≥ 25. */
    fun stepGoal(age: Int, bmi: Double): Int =
        (if (age >= 60) 7000 else 8000) + if (bmi >= 25.0) 1000 else 0

    /** BMI ≥ 25 → 43, else 22. */
    fun briskGoal(bmi: Double): Int = if (bmi >= 25.0) 43 else 22

    // ---- face selection: CSV of picked keys, "none" = opt-out ----
    val FACE_KEYS = listOf("eye", "heart", "walk", "sit")

    private fun parse(csv: String): Set<String> =
        csv.split(',').filter { it in FACE_KEYS }.toSet()

    /** Per-icon membership. "" = all on; "none" = all off. */
    fun iconOn(csv: String, key: String): Boolean = when (csv) {
        "" -> true
        "none" -> false
        else -> key in csv.split(',')
    }

    fun setIcon(csv: String, key: String, on: Boolean): String {
        val cur = when {
            // Expanding the default lets turning one icon off leave the other three on.
            csv.isEmpty() -> FACE_KEYS.toSet()   // expand default to explicit
            csv == "none" -> emptySet()
            else -> parse(csv)
        }.toMutableSet()
        if (on) cur.add(key) else cur.remove(key)
        // An empty pick is stored as "none", because "" means all on. Keys are always written in
        // FACE_KEYS order.
        return if (cur.isEmpty()) "none" else FACE_KEYS.filter { it in cur }.joinToString(",")
    }

    /** "" or "none" → all; else the picked keys in FACE_KEYS order. An empty
     *  or full pick behaves like the default. */
    fun rotating(csv: String): List<String> {
        if (csv.isEmpty()) return FACE_KEYS
        if (csv == "none") return FACE_KEYS
        val cur = parse(csv)
        // A CSV holding only unknown keys parses to empty and falls back to all.
        if (cur.isEmpty() || cur.size == FACE_KEYS.size) return FACE_KEYS
        return FACE_KEYS.filter { it in cur }
    }

    /** The day key — device-local `yyyy-MM-dd`. */
    fun dayKey(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))
}
