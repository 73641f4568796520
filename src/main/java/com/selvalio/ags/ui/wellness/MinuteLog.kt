package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Per-minute step log for "today: by hour". Each delta between consecutive step-counter samples
 * is attributed to the current clock minute. Persisted per calendar day and rolled when the day
 * changes. Separately tracks which minutes ever had a sample. Live-state access is synchronized,
 * with a Compose-observable [version] counter that changes whenever the log does.
 */
object MinuteLog {
    private const val P = "ags_health"

    // current day state
    private var day: String = ""
    private val steps = HashMap<Int, Int>()      // minute-of-day -> step delta
    private val observed = HashSet<Int>()        // minute-of-day -> had ≥1 sample
    private var lastCounter = -1f
    private var dirty = false

    /** Bumps whenever the log changes. */
    var version: Int by mutableIntStateOf(0)
        private set

    fun minuteOf(ms: Long): Int {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    private fun dayOf(ms: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

    /** On day rollover: flush the finished day, wipe state, load the new day. */
    @Synchronized
    private fun roll(ctx: Context, ms: Long) {
        val d = dayOf(ms)
        if (d == day) return
        flush(ctx)
        day = d
        steps.clear(); observed.clear(); dirty = false
        val p = ctx.applicationContext.getSharedPreferences(P, Context.MODE_PRIVATE)
        p.getString("min.steps.$d", "")!!.split(',').forEach {
            val kv = it.split(':'); if (kv.size == 2) kv[0].toIntOrNull()?.let { m -> steps[m] = kv[1].toIntOrNull() ?: 0 }
        }
        p.getString("min.seen.$d", "")!!.split(',').forEach { s -> s.toIntOrNull()?.let { observed.add(it) } }
    }

    @Synchronized
    fun flush(ctx: Context) {
        if (!dirty || day.isEmpty()) return
        val p = ctx.applicationContext.getSharedPreferences(P, Context.MODE_PRIVATE)
        p.edit()
            .putString("min.steps.$day", steps.entries.joinToString(",") { "${it.key}:${it.value}" })
            .putString("min.seen.$day", observed.joinToString(","))
            .apply()
        dirty = false
    }

    /** A step-counter sample arrived: attribute the delta to the current minute + mark it seen. */
    @Synchronized
    fun onCounter(ctx: Context, counter: Float, ms: Long = System.currentTimeMillis()) {
        roll(ctx, ms)
        val m = minuteOf(ms)
        if (lastCounter >= 0f && counter >= lastCounter) {
            val d = (counter - lastCounter).toInt()
            if (d > 0) steps.merge(m, d) { a, b -> a + b }
        }
        lastCounter = counter
        observed.add(m)
        dirty = true
        version++
    }

    /** Mark the minute of [ms] as observed (no step change), then persist. */
    @Synchronized
    fun mark(ctx: Context, ms: Long = System.currentTimeMillis()) {
        roll(ctx, ms)
        if (observed.add(minuteOf(ms))) { dirty = true; version++ }
        flush(ctx)
    }

    /** 24 hourly buckets for today — steps per hour from the logged minutes. */
    fun hourly(ctx: Context): List<Int> {
        val (st, _, _) = snapshot(ctx)
        return (0 until 24).map { h -> (h * 60 until h * 60 + 60).sumOf { st[it] ?: 0 } }
    }

    /** Raw (steps, observed, nowMinute) copies. */
    @Synchronized
    fun snapshot(ctx: Context, ms: Long = System.currentTimeMillis()): Triple<Map<Int, Int>, Set<Int>, Int> {
        roll(ctx, ms)
        return Triple(HashMap(steps), HashSet(observed), minuteOf(ms))
    }

    /** Read a past day's persisted per-minute steps + observed minutes straight from prefs (no live-day roll). */
    fun loadDay(ctx: Context, date: String): Pair<Map<Int, Int>, Set<Int>> {
        val p = ctx.applicationContext.getSharedPreferences(P, Context.MODE_PRIVATE)
        val st = HashMap<Int, Int>(); val seen = HashSet<Int>()
        p.getString("min.steps.$date", "")!!.split(',').forEach { s ->
            val kv = s.split(':'); if (kv.size == 2) kv[0].toIntOrNull()?.let { st[it] = kv[1].toIntOrNull() ?: 0 }
        }
        p.getString("min.seen.$date", "")!!.split(',').forEach { s -> s.toIntOrNull()?.let { seen.add(it) } }
        return st to seen
    }
}
