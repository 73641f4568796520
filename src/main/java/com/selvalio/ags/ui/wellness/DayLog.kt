/*
 * Holds one day's activity and eye-break summary and converts it to and from a compact JSON object
 * with short keys. parse reads back what toJson writes and fills defaults for absent keys, while
 * eyeStats condenses a WellnessDay into break statistics.
 */
package com.selvalio.ags.ui.wellness

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class DayLog(
    val date: String,
    val steps: Int, val briskMinutes: Int, val heartPercent: Int,
    val stepGoal: Int, val briskGoal: Int,
    val eyePercent: Int = 100, val sits: Int = 0, val breaksOk: Int = 0,
    val restMinutes: Int = 0, val activeMinutes: Int = 0,
    val eyeWorkMinutes: Int = 60,
    val stepsHourly: List<Int>? = null,              // từng giờ
    val uploaded: Boolean = false,
    val stepsPhone: Int = 0, val stepsHealth: Int = 0,  // tách theo nguồn
) {
    /**
     * The hourly list is written under "h" only when it is present, so parse returns null for it
     * again.
     */
    fun toJson(): JSONObject = JSONObject().put("date", date).put("steps", steps)
        .put("brisk", briskMinutes).put("heart", heartPercent).put("sg", stepGoal)
        .put("bg", briskGoal).put("eye", eyePercent).put("sits", sits).put("ok", breaksOk)
        .put("rest", restMinutes).put("act", activeMinutes).put("ew", eyeWorkMinutes)
        .put("up", uploaded).put("sp", stepsPhone).put("sh", stepsHealth)
        .also { if (stepsHourly != null) it.put("h", JSONArray(stepsHourly)) }

    companion object {
        /** [percent, sits, ok, rest, walkMin] — % lần nghỉ đạt, số lần ngồi, lần nghỉ đạt, phút nghỉ, phút đi bộ. */
        fun eyeStats(day: WellnessDay): List<Int> {
            // Sits without a break length are left out of the percentage and the rest total, but
            // they still count toward the sits figure.
            val judged = day.sits.filter { it.breakMinutes != null }
            val ok = judged.count { it.ok }
            val walk = day.walks.sumOf { it.minutes }
            val rest = judged.sumOf { it.breakMinutes?.toInt() ?: 0 }
            // With no judged sits the score is 100; for example, 2 ok out of 3 gives round(66.67)
            // = 67.
            val percent = if (judged.isEmpty()) 100 else Math.round(ok * 100.0 / judged.size).toInt()
            return listOf(percent, day.sits.size, ok, rest, walk)
        }

        /**
         * Only "date" is required; missing numbers read as 0, except eye as 100, ew as 60, and sp,
         * which falls back to steps.
         */
        @Throws(JSONException::class)
        fun parse(o: JSONObject): DayLog = DayLog(
            o.getString("date"), o.optInt("steps"), o.optInt("brisk"), o.optInt("heart"),
            o.optInt("sg"), o.optInt("bg"), o.optInt("eye", 100), o.optInt("sits"),
            o.optInt("ok"), o.optInt("rest"), o.optInt("act"), o.optInt("ew", 60),
            o.optJSONArray("h")?.let { a -> List(a.length()) { a.optInt(it) } },
            o.optBoolean("up"), o.optInt("sp", o.optInt("steps")), o.optInt("sh"),
        )
    }
}
