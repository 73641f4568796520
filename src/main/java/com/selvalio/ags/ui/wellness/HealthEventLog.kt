/*
 * Keeps a list of events per calendar date, stored as one JSON array string under a
 * SharedPreferences key of the form "events.<date>". The writers, append and replace, work as
 * read-modify-write operations. Each one loads the whole day through load, changes the list in
 * memory and hands the full list to save, which overwrites that day's key. prune drops whole days
 * by comparing the date part of each key as text.
 */
package com.selvalio.ags.ui.wellness

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-day event log, stored as JSON per date under SharedPreferences.
 */
object HealthEventLog {

    private const val PREFS_NAME = "ags_health"
    private fun key(date: String) = "events.$date"

    /** One logged event of a [metric], tagged with an optional [kind]. */
    data class Ev(
        val metric: String,
        val startMs: Long,
        val endMs: Long,
        val value: Int,
        val kind: String? = null,
    )

    /**
     * Returns an empty list when the day has no entry. Array slots that are not objects are
     * skipped one by one. Any other parse failure, such as malformed JSON or a missing "m", "a" or
     * "b" field, discards the whole day and returns an empty list instead of throwing.
     */
    fun load(ctx: Context, date: String): List<Ev> {
        val raw = ctx.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(key(date), null) ?: return emptyList()
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // A missing "v" reads as 1, and a missing or empty "k" becomes null, which matches
                // save leaving "k" out for null or empty kinds.
                Ev(
                    metric = o.getString("m"),
                    startMs = o.getLong("a"),
                    endMs = o.getLong("b"),
                    value = o.optInt("v", 1),
                    kind = o.optString("k").ifEmpty { null },
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The compact field names here must stay in step with the names load reads. apply() commits
     * the write in the background.
     */
    private fun save(ctx: Context, date: String, events: List<Ev>) {
        val a = JSONArray()
        for (e in events) {
            a.put(JSONObject()
                .put("m", e.metric).put("a", e.startMs).put("b", e.endMs)
                .put("v", e.value).also { o ->
                    if (!e.kind.isNullOrEmpty()) o.put("k", e.kind)
                })
        }
        ctx.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(key(date), a.toString()).apply()
    }

    /** Append one event, de-duped by metric+start (<1s tolerance). */
    fun append(
        ctx: Context, date: String, metric: String,
        startMs: Long, endMs: Long, value: Int = 1, kind: String? = null,
    ) {
        val all = load(ctx, date).toMutableList()
        // Only metric and start time are compared; end, value and kind are ignored. For example,
        // with an existing start of 10000, a new start of 10999 differs by 999 and is dropped,
        // while 11000 differs by 1000 and is added.
        if (all.any { it.metric == metric && kotlin.math.abs(it.startMs - startMs) < 1000 }) return
        all.add(Ev(metric, startMs, endMs, value, kind))
        save(ctx, date, all)
    }

    /** Replace every day-log event of one metric with [events]. */
    fun replace(ctx: Context, date: String, metric: String, events: List<Ev>) {
        // Events of other metrics keep their order ahead of the new ones. An empty events list
        // removes that metric for the day, and incoming events are not checked against metric.
        val all = load(ctx, date).filter { it.metric != metric }.toMutableList()
        all.addAll(events)
        save(ctx, date, all)
    }

    /** Forget every day log dated before [fromDate]. */
    fun prune(ctx: Context, fromDate: String) {
        val sp = ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ed = sp.edit()
        // Removals only take effect at apply, so walking the key snapshot while queuing removals
        // is unaffected.
        for (k in sp.all.keys) {
            if (!k.startsWith("events.")) continue
            // Zero-padded yyyy-MM-dd text sorts like the dates it names, and a day equal to
            // fromDate is kept.
            if (k.removePrefix("events.") >= fromDate) continue
            ed.remove(k)
        }
        ed.apply()
    }
}
