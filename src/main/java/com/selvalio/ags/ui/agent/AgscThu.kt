package com.selvalio.ags.ui.agent

import android.content.Context

/** Tập thư agsc đã chọn, lưu trong SharedPreferences "ags.home". */
object AgscThu {
    const val UD_KEY = "ags.agsc.thu"

    /** Khóa phần tử — cacheKey + "#" + conv. */
    fun khoa(cacheKey: String, conv: Int) = "$cacheKey#$conv"

    /**
     * Copied because Android forbids modifying the set getStringSet returns.
     */
    fun doc(ctx: Context): Set<String> =
        (ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).getStringSet(UD_KEY, emptySet()) ?: emptySet()).toSet()

    /**
     * apply() writes in the background and does not report failure.
     */
    fun luu(ctx: Context, s: Set<String>) =
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).edit().putStringSet(UD_KEY, s.toSet()).apply()

    /** Bỏ k nếu đã có, thêm k nếu chưa có. */
    fun doi(s: Set<String>, k: String): Set<String> = if (k in s) s - k else s + k
}
