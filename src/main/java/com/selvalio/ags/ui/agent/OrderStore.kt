package com.selvalio.ags.ui.agent

import android.content.Context

// Lưu thứ tự danh sách id theo khoá (SharedPreferences, mỗi id một dòng) — chỉ LƯU TRỮ.
internal object OrderStore {
    /**
     * Empty lines are dropped, so an empty id is lost on reload. An id containing a newline comes
     * back as two ids.
     */
    fun load(ctx: Context, key: String): List<String> =
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE)
            .getString(key, null)?.split("\n")?.filter { it.isNotEmpty() } ?: emptyList()
    fun save(ctx: Context, key: String, ids: List<String>) {
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE)
            .edit().putString(key, ids.joinToString("\n")).apply()
    }
}
