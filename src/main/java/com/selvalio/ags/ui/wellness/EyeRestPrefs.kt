package com.selvalio.ags.ui.wellness

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** Cài đặt nhắc nghỉ mắt (prefs `ags_health`); [HealthProfile] đọc ghi cùng các khoá này. */
object EyeRestPrefs {
    private fun sp(ctx: Context) = ctx.applicationContext.getSharedPreferences("ags_health", Context.MODE_PRIVATE)

    fun enabled(ctx: Context): Boolean = sp(ctx).getBoolean("ags.eye.enabled", false)
    fun setEnabled(ctx: Context, v: Boolean) = sp(ctx).edit().putBoolean("ags.eye.enabled", v).apply()

    /** Chu kỳ làm (phút) trước mỗi lần nghỉ. */
    fun workMin(ctx: Context): Int = sp(ctx).getInt("ags.eye.workMin", HealthProfile.DEF_EYE_INTERVAL_MIN.toInt())
    fun setWorkMin(ctx: Context, v: Int) = sp(ctx).edit().putInt("ags.eye.workMin", v).apply()

    /** Thời gian nghỉ (giây). */
    fun restSec(ctx: Context): Int = sp(ctx).getInt("ags.eye.restSec", 30)
    fun setRestSec(ctx: Context, v: Int) = sp(ctx).edit().putInt("ags.eye.restSec", v).apply()

    /** "Nghỉ 30 giây", "Nghỉ 2 phút", "Nghỉ 1 phút 30 giây". */
    fun restLabel(sec: Int): String = when {
        sec < 60 -> "Nghỉ $sec giây"
        sec % 60 == 0 -> "Nghỉ ${sec / 60} phút"
        else -> "Nghỉ ${sec / 60} phút ${sec % 60} giây"
    }
}

/** Số phút đã làm trong chu kỳ nghỉ mắt hiện tại; [EyeRestHost] cập nhật mỗi giây. */
object EyeRestState {
    var workedMinutes by mutableIntStateOf(0)
}

object EyeRestMath {
    /** Đồng hồ đếm ngược: 90 → "1:30", 3725 → "1:02:05". */
    fun clock(sec: Int): String = if (sec >= 3600) String.format(Locale.US, "%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
        else String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)
}
