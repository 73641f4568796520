package com.selvalio.ags.ui.wellness

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf

/**
 * Live user-entered health profile: SharedPreferences `ags_health`, exposed via a
 * Compose-observable [version] counter that every write bumps. Daily step goals are not
 * stored — they're derived live from age + BMI via [HealthMath].
 * Defaults: height 165, weight 62.
 */
object HealthProfile {
    private const val P = "ags_health"

    // Observed in composables; writes bump it so dependents recompose.
    private val versionState = mutableIntStateOf(0)
    /**
     * Only bump() changes this. Its value carries no meaning beyond changing on every write.
     */
    var version: Int
        get() = versionState.intValue
        private set(v) { versionState.intValue = v }

    /**
     * apply() updates the in-memory preferences before the disk write finishes, so composables
     * recomposing on the bump already read the new value.
     */
    private fun sp(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(P, Context.MODE_PRIVATE)
    private fun bump() { version += 1 }

    fun duaTop(ctx: Context): Boolean = sp(ctx).getBoolean("ags.health.duaTop", false)
    fun setDuaTop(ctx: Context, v: Boolean) { sp(ctx).edit().putBoolean("ags.health.duaTop", v).apply(); bump() }
    fun icons(ctx: Context): String = sp(ctx).getString("ags.health.icons", "") ?: ""
    fun setIcon(ctx: Context, key: String, on: Boolean) {
        sp(ctx).edit().putString("ags.health.icons", HealthMath.setIcon(icons(ctx), key, on)).apply(); bump()
    }

    // ---- Profile ----
    fun gender(ctx: Context): String = sp(ctx).getString("ags.health.gender", "") ?: ""
    fun setGender(ctx: Context, v: String) { sp(ctx).edit().putString("ags.health.gender", v).apply(); bump() }
    /**
     * -1 marks an unset birthday, so any negative stored value reads as null.
     */
    fun birthdayMs(ctx: Context): Long? = sp(ctx).getLong("ags.health.birthdayMs", -1L).takeIf { it >= 0 }
    fun setBirthday(ctx: Context, ms: Long) { sp(ctx).edit().putLong("ags.health.birthdayMs", ms).apply(); bump() }
    fun heightCm(ctx: Context): Int = sp(ctx).getInt("ags.health.height", 165)
    /**
     * Out-of-range input is clamped rather than rejected, so 250 is stored as 220. The 165 default
     * applies only while nothing is stored.
     */
    fun setHeight(ctx: Context, v: Int) { sp(ctx).edit().putInt("ags.health.height", v.coerceIn(120, 220)).apply(); bump() }
    fun weightKg(ctx: Context): Int = sp(ctx).getInt("ags.health.weight", 62)
    fun setWeight(ctx: Context, v: Int) { sp(ctx).edit().putInt("ags.health.weight", v.coerceIn(30, 200)).apply(); bump() }

    // ---- Sync ----
    /** WebID of the last signed-in account, so background syncs can run before the user loads. */
    fun lastWebid(ctx: Context): String = sp(ctx).getString("ags.health.lastWebid", "") ?: ""
    fun setLastWebid(ctx: Context, v: String) { sp(ctx).edit().putString("ags.health.lastWebid", v).apply() }
    /** Poll interval in minutes: shorter while racing (Đua top). */
    fun effectivePollMinutes(ctx: Context): Int = HealthSend.clampPollMinutes(if (duaTop(ctx)) 5 else 15)

    // ---- Eye rest (same store as EyeRestPrefs) ----
    const val DEF_EYE_INTERVAL_MIN = 20.0
    fun eyeEnabled(ctx: Context): Boolean = EyeRestPrefs.enabled(ctx)
    fun setEyeEnabled(ctx: Context, v: Boolean) { EyeRestPrefs.setEnabled(ctx, v); bump() }
    /** The picker key of WellnessConfig: 0 default, 99 hourly, else tenths of a minute. */
    fun eyeIntervalMin(ctx: Context): Int = sp(ctx).getInt("ags.eye.interval", 0)
    fun setEyeInterval(ctx: Context, key: Int) {
        sp(ctx).edit().putInt("ags.eye.interval", key).apply()
        EyeRestPrefs.setWorkMin(ctx, when (key) { 0 -> DEF_EYE_INTERVAL_MIN.toInt(); 99 -> 60; else -> (key / 10).coerceAtLeast(1) })
        bump()
    }

    // ---- Derived (live) ----
    fun age(ctx: Context): Int = HealthMath.age(birthdayMs(ctx), 30, System.currentTimeMillis())
    fun bmi(ctx: Context): Double = HealthMath.bmi(heightCm(ctx), weightKg(ctx))
    fun stepGoal(ctx: Context): Int = HealthMath.stepGoal(age(ctx), bmi(ctx))
    fun briskGoal(ctx: Context): Int = HealthMath.briskGoal(bmi(ctx))
}
