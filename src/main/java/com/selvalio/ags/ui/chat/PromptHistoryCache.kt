/*
 * Keeps prompt-history snapshots per key, first in a process-wide map and then as a JSON file in
 * the cache directory. load tries memory first, then the file, and copies a snapshot parsed from
 * the file into memory. save updates memory before writing the file, so a failed write still
 * leaves the in-memory copy. Records are stored under snake_case keys and read back through
 * PromptHistoryLogic.parseRecord.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** In-memory cache (survives tab switches within the process) plus a best-effort
 *  filesystem mirror in the cache dir (survives process death). */
internal object PromptHistoryCache {
    data class Snapshot(
        val records: List<PromptRecord>, val total: Int?, val fetchedAt: Long,
        val nextBeforeId: Long, val hasMore: Boolean, val favCount: Int?,
    )

    private val memory = HashMap<String, Snapshot>()

    /**
     * Each non-alphanumeric character becomes '_' and the name is cut to 80 characters, e.g. key
     * "cloud:dev/1" gives prompt-history-cloud_dev_1.json.
     */
    private fun file(ctx: Context, key: String): File =
        File(ctx.cacheDir, "prompt-history-" + key.map { if (it.isLetterOrDigit()) it else '_' }
            .take(80).joinToString("") + ".json")

    fun load(ctx: Context, key: String): Snapshot? {
        memory[key]?.let { return it }
        // A missing file, bad JSON or a missing records array makes load return null; records that
        // parseRecord rejects are dropped.
        val snap = runCatching {
            val o = JSONObject(file(ctx, key).readText())
            val arr = o.getJSONArray("records")
            val records = (0 until arr.length()).mapNotNull { PromptHistoryLogic.parseRecord(arr.getJSONObject(it)) }
            Snapshot(
                records,
                if (o.has("total") && !o.isNull("total")) o.optInt("total") else null,
                o.optLong("fetchedAt"), o.optLong("nextBeforeId"), o.optBoolean("hasMore"),
                if (o.has("favCount") && !o.isNull("favCount")) o.optInt("favCount") else null,
            )
        }.getOrNull() ?: return null
        memory[key] = snap
        return snap
    }

    fun save(ctx: Context, key: String, s: Snapshot) {
        memory[key] = s
        // Errors while writing the file are ignored.
        runCatching {
            val arr = JSONArray()
            for (r in s.records) arr.put(JSONObject()
                .put("id", r.id).put("project_id", r.projectId ?: JSONObject.NULL)
                .put("conversation_id", r.conversationId ?: JSONObject.NULL)
                .put("agent_id", r.agentId ?: JSONObject.NULL).put("prompt", r.prompt)
                .put("at", r.at ?: JSONObject.NULL).put("source", r.source ?: JSONObject.NULL)
                .put("is_fav", r.isFav))
            file(ctx, key).writeText(JSONObject()
                .put("records", arr).put("total", s.total ?: JSONObject.NULL)
                .put("fetchedAt", s.fetchedAt).put("nextBeforeId", s.nextBeforeId)
                .put("hasMore", s.hasMore)
                .put("favCount", s.favCount ?: JSONObject.NULL).toString())
        }
    }
}
