/*
 * Persists one sort mode per caller-chosen key in a private preferences file; get reads it back
 * and set writes it.
 */
package com.selvalio.ags.data

import android.content.Context
import android.content.SharedPreferences

object ConvSortModeStore {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("ags.home.convSortBy", Context.MODE_PRIVATE)

    fun get(ctx: Context, key: String): ConvSortMode {
        val raw = prefs(ctx).getString(key, null)
        // A missing or unrecognised stored value falls back to activity.
        return if (raw == ConvSortMode.position.name) ConvSortMode.position else ConvSortMode.activity
    }

    fun set(ctx: Context, key: String, mode: ConvSortMode) {
        prefs(ctx).edit().putString(key, mode.name).apply()
    }
}
