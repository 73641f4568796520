/*
 * Keeps the most recent conversation as one JSON string under a single key in the "ags.home"
 * preferences file. save overwrites that string, load rebuilds a Saved from it, and clear deletes
 * it.
 */
package com.selvalio.ags.ui.agent

import android.content.Context
import org.json.JSONObject

/**
 * Nhớ cuộc trò chuyện gần nhất trên máy này (SharedPreferences). Lưu bằng **id**
 * (không dump cả lịch sử) nên không phình; `clear()` xoá bản ghi đã lưu.
 */
object LastConversation {
    private const val KEY = "ags.native.lastConversation"

    data class Saved(
        val convId: Int,
        val projectId: Int,
        val projectName: String,
        val title: String,
        val agentId: String,
        val targetKey: String,
    )

    fun save(ctx: Context, s: Saved) {
        val json = JSONObject()
            .put("convId", s.convId).put("projectId", s.projectId)
            .put("projectName", s.projectName).put("title", s.title)
            .put("agentId", s.agentId).put("targetKey", s.targetKey)
        /**
         * apply() writes to disk in the background, but a load called right after still sees the
         * new value in memory.
         */
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE)
            .edit().putString(KEY, json.toString()).apply()
    }

    /**
     * Returns null when nothing is stored. It also returns null when the JSON is malformed or a
     * field is missing or has the wrong type, because runCatching turns the thrown exception into
     * null.
     */
    fun load(ctx: Context): Saved? = runCatching {
        val raw = ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return null
        val o = JSONObject(raw)
        Saved(
            convId = o.getInt("convId"), projectId = o.getInt("projectId"),
            projectName = o.getString("projectName"), title = o.getString("title"),
            agentId = o.getString("agentId"), targetKey = o.getString("targetKey"),
        )
    }.getOrNull()

    fun clear(ctx: Context) {
        ctx.getSharedPreferences("ags.home", Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
