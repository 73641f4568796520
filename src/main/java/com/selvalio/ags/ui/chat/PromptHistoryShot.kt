package com.selvalio.ags.ui.chat

import android.app.Activity
import android.content.Context
import com.selvalio.ags.BuildConfig

/** DEBUG-only shot harness. Reads intent extra "ags.debug.promptHistoryShot";
 *  release builds are always inactive. Debug values: fav / sos / empty
 *  (opens chat scope). */
object PromptHistoryShot {
    const val EXTRA = "ags.debug.promptHistoryShot"

    /** Launched mode, lowercased + trimmed; null in release builds / no shot. */
    fun mode(ctx: Context): String? {
        if (!BuildConfig.DEBUG) return null
        // A non-Activity context has no launch intent, so no shot is active.
        val act = ctx as? Activity ?: return null
        val v = act.intent?.getStringExtra(EXTRA)?.trim()?.lowercase()
        // An extra that is missing or blank after trimming means no shot.
        if (v.isNullOrEmpty()) return null
        return v
    }

    /**
     * True for any non-empty value, including ones initialScope does not map to a scope.
     */
    fun active(ctx: Context): Boolean = mode(ctx) != null

    /** Scope to open with, or null when no shot is active. */
    fun initialScope(ctx: Context, hasProject: Boolean): HistScope? =
        when (mode(ctx)) {
            "fav" -> HistScope.Fav
            "sos" -> HistScope.Sos
            "empty" -> HistScope.Chat
            else -> null
        }
}
