/*
 * compute takes one snapshot of the minute log, splits its buckets into runs, and derives walks,
 * brisk minutes and long sits from those runs. Goals come from the health profile, and the heart
 * percent combines best steps, brisk minutes and both goals. seedWalkChart follows the same goal
 * and heart path over three fixed walks with no sits.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context

/**
 * One day's walks, long sits and progress against the step and brisk-minute goals.
 */
class WellnessDay(
    val walks: List<ActivityMath.Walk>,
    val sits: List<ActivityMath.Sit>,
    val briskMinutes: Int,
    val heartPercent: Int,
    val stepGoal: Int,
    val briskGoal: Int,
) {
    companion object {
        fun compute(ctx: Context): WellnessDay {
            // The same now value goes to both runs and longSits, so both are measured against one
            // current time.
            val (buckets, seen, now) = MinuteLog.snapshot(ctx)
            val runs = ActivityMath.runs(buckets, seen, now)
            val walks = ActivityMath.walks(runs, buckets)
            val brisk = ActivityMath.briskMinutes(walks)
            val stepGoal = HealthProfile.stepGoal(ctx)
            val briskGoal = HealthProfile.briskGoal(ctx)
            return WellnessDay(
                walks = walks,
                sits = ActivityMath.longSits(runs, EyeRestPrefs.workMin(ctx), now),
                briskMinutes = brisk,
                heartPercent = ActivityMath.heart(BestSteps.best(), brisk, stepGoal, briskGoal),
                stepGoal = stepGoal,
                briskGoal = briskGoal,
            )
        }

        /** Fixed sample walks so the walk chart has something to draw. */
        fun seedWalkChart(ctx: Context): WellnessDay {
            // These steps add up to 4,800, which is the figure passed to heart below.
            val walks = listOf(
                ActivityMath.Walk(start = 480, minutes = 25, steps = 1_800),
                ActivityMath.Walk(start = 730, minutes = 18, steps = 2_100),
                ActivityMath.Walk(start = 1_020, minutes = 12, steps = 900),
            )
            val brisk = ActivityMath.briskMinutes(walks)
            val stepGoal = HealthProfile.stepGoal(ctx)
            val briskGoal = HealthProfile.briskGoal(ctx)
            return WellnessDay(
                walks = walks,
                sits = emptyList(),
                briskMinutes = brisk,
                heartPercent = ActivityMath.heart(4_800, brisk, stepGoal, briskGoal),
                stepGoal = stepGoal,
                briskGoal = briskGoal,
            )
        }
    }
}
