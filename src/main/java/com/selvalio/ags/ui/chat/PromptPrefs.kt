package com.selvalio.ags.ui.chat

import android.content.Context
import android.content.SharedPreferences

/** Per-device prompt prefs (display size + history scope; namespace ags.native.*). */
object PromptPrefs {
    private const val PREFS = "ags.native"
    private const val KEY_SCOPE = "ags.native.historyScope"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Prompt font size (sp, clamped 14..34); falls back to the old key
     *  while the new one is not set yet. */
    fun fontSp(ctx: Context): Float {
        val p = prefs(ctx)
        // The new key wins once it exists. set() writes only the new key, so the first save moves
        // off the old key.
        val key = if (p.contains("ags.native.promptFontSize")) "ags.native.promptFontSize"
                  else "ags.prompt.fontSize" // old key
        // The default is 25.5 sp. Stored values outside the range are clamped, so 40 reads back as
        // 34.
        return p.getFloat(key, 25.5f).coerceIn(14f, 34f)
    }

    fun set(ctx: Context, v: Float) {
        prefs(ctx).edit().putFloat("ags.native.promptFontSize", v.coerceIn(14f, 34f)).apply()
    }

    /** Restore the device's own scope (ags.native.historyScope); Project falls
    back to Chat when there is no project. */
    fun loadScope(ctx: Context, hasProject: Boolean): HistScope {
        val name = prefs(ctx).getString(KEY_SCOPE, null)
        // A missing name or one matching no enum entry falls back to Chat.
        val saved = HistScope.entries.firstOrNull { it.name == name } ?: HistScope.Chat
        // This does not rewrite the stored Project value.
        return if (saved == HistScope.Project && !hasProject) HistScope.Chat else saved
    }

    fun saveScope(ctx: Context, scope: HistScope) {
        // The enum name is stored, so renaming a constant drops saved scopes back to Chat.
        prefs(ctx).edit().putString(KEY_SCOPE, scope.name).apply()
    }
}
