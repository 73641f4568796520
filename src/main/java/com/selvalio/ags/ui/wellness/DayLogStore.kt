package com.selvalio.ags.ui.wellness

import android.content.Context
import org.json.JSONObject

/** Nhật ký từng ngày ([DayLog]) trong prefs `ags_health`, khoá `daylog.<yyyy-MM-dd>`. */
object DayLogStore {
    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("ags_health", Context.MODE_PRIVATE)

    fun load(ctx: Context, date: String): DayLog? =
        sp(ctx).getString("daylog.$date", null)?.let { runCatching { DayLog.parse(JSONObject(it)) }.getOrNull() }

    private fun save(ctx: Context, log: DayLog) = sp(ctx).edit().putString("daylog.${log.date}", log.toJson().toString()).apply()

    /** Hôm nay: số đo của ngày, bước theo nguồn (lấy nguồn lớn hơn) và bước theo giờ. */
    fun recordToday(ctx: Context, wellness: WellnessDay, phone: Int, health: Int, hourly: List<Int>?) {
        val date = HealthMath.dayKey(System.currentTimeMillis())
        val old = load(ctx, date)
        val (eye, sits, ok, rest, walk) = DayLog.eyeStats(wellness)
        save(ctx, DayLog(date, HealthSeries.bestSteps(phone, health), wellness.briskMinutes, wellness.heartPercent,
            wellness.stepGoal, wellness.briskGoal, eye, sits, ok, rest, walk, EyeRestPrefs.workMin(ctx),
            hourly ?: old?.stepsHourly, old?.uploaded ?: false, phone, health))
    }

    /** Bước Health Connect của một ngày (tổng + theo giờ), giữ các số đo khác đã có. */
    fun upsertHealth(ctx: Context, date: String, steps: Int, hourly: List<Int>) {
        val old = load(ctx, date) ?: DayLog(date, 0, 0, 0, 0, 0)
        save(ctx, old.copy(steps = maxOf(old.stepsPhone, steps), stepsHealth = steps, stepsHourly = hourly))
    }
}
