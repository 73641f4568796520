/*
 * Keeps the file-suggestion on/off flag and its interval in the private "ags.native" preferences.
 * Every call reopens the preferences, and writes go through apply, which saves asynchronously.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import android.content.SharedPreferences

/**
 * Cài đặt gợi ý file, lưu trong `ags.native`. Mặc định BẬT, 30 giây (5..300).
 */
object FileSuggestPrefs {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)

    fun on(ctx: Context): Boolean = prefs(ctx).getBoolean("ags.fileSuggest.on", true)
    fun setOn(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("ags.fileSuggest.on", v).apply() }
    /**
     * Writes clamp to 5..300, so setSeconds(1000) stores 300 and setSeconds(2) stores 5. Reads
     * only enforce the lower bound.
     */
    fun seconds(ctx: Context): Int = prefs(ctx).getInt("ags.fileSuggest.seconds", 30).coerceAtLeast(5)
    fun setSeconds(ctx: Context, v: Int) { prefs(ctx).edit().putInt("ags.fileSuggest.seconds", v.coerceIn(5, 300)).apply() }
}
