package com.selvalio.ags.ui.wellness

/** Pure (Android-free) helpers behind HealthStepsScreen. */
object HealthStepsMath {
    /** The steps figure to show: the larger of the two sources. */
    fun best(phone: Int, health: Int): Int = maxOf(phone, health)

    /** Whole minutes from [start] to [end], never negative. */
    fun minutesBetween(start: java.time.Instant, end: java.time.Instant): Int =
        java.time.Duration.between(start, end).toMinutes().toInt().coerceAtLeast(0)

    /** Display name for a workout's exercise type int. */
    fun workoutName(exerciseType: Int): String = when (exerciseType) {
        8, 9 -> ""
        70, 81 -> ""
        56, 57 -> ""
        37 -> ""
        83 -> ""
        64 -> ""
        76 -> "Tennis"
        79 -> ""
        5, 13 -> ""
        73, 74 -> ""
        else -> ""
    }
}
