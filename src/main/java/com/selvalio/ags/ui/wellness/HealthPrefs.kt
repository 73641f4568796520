/*
 * Holds the health feature flag in a Compose MutableState, so composables that read enabled()
 * recompose when setEnabled changes it. The first call to either function loads the stored value
 * once, defaulting to true, and later reads come from memory.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Feature toggle — default ON. */
object HealthPrefs {
    private val on: MutableState<Boolean> = mutableStateOf(true)
    private var loaded = false

    fun enabled(ctx: Context): Boolean {
        if (!loaded) {
            on.value = ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE)
                .getBoolean("ags.health.enabled", true)
            loaded = true
        }
        return on.value
    }

    fun setEnabled(ctx: Context, v: Boolean) {
        // Runs the one-time load first, so the stored value is not read in later over v.
        enabled(ctx)
        on.value = v
        ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE)
            .edit().putBoolean("ags.health.enabled", v).apply()
    }
}

/** Tính năng sức khoẻ đang bật ([HealthPrefs.enabled]). */
fun Context.healthOn(): Boolean = HealthPrefs.enabled(this)

@JvmName("healthOnFor")
fun healthOn(ctx: Context): Boolean = HealthPrefs.enabled(ctx)
