/*
 * Keeps a newest-first list of at most 10 chat search keywords in the "ags.home" SharedPreferences
 * as one newline-joined string, and each write rebuilds that string from load's result.
 */
package com.selvalio.ags.data

import android.content.Context

/**
 * Từ khoá gần đây trong tìm kiếm chat. Giữ 10 keyword gần nhất, lưu local
 * (SharedPreferences).
 */
object ChatSearchRecent {
    private const val KEY = "ags.home.chatSearchRecent"

    fun load(ctx: Context): List<String> {
        val raw = ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Empty pieces are dropped, so an empty stored string loads as an empty list.
        return raw.split("\n").filter { it.isNotEmpty() }
    }

    fun remember(ctx: Context, raw: String) {
        val q = raw.trim()
        if (q.isEmpty()) return
        // Remembering "Foo" over ["a", "foo"] gives ["Foo", "a"], because the match is
        // case-insensitive.
        val list = (listOf(q) + load(ctx).filterNot { it.equals(q, ignoreCase = true) }).take(10)
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).edit()
            .putString(KEY, list.joinToString("\n")).apply()
    }

    fun remove(ctx: Context, kw: String) {
        // This match is exact and case-sensitive, unlike the one in remember.
        val list = load(ctx).filterNot { it == kw }
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).edit()
            .putString(KEY, list.joinToString("\n")).apply()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
