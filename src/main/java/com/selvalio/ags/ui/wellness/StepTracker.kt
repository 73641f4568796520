package com.selvalio.ags.ui.wellness

import android.Manifest
import android.content.Context
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Đếm bước đi trong ngày bằng TYPE_STEP_COUNTER, lưu ở app scope để mọi màn hình cùng nhìn
 * một biến [steps]. Đếm từ lúc bật, offset tích-luỹ theo ngày (quy tắc so/reset bước nằm ở [StepMath]).
 */
object StepTracker {

    /** Mục tiêu bước mặc định khi chưa đặt. */
    const val DEFAULT_GOAL = 8000

    private var started = false
    private val stepsState = mutableIntStateOf(0)
    private var lastBaselineDay = ""

    /** Số bước hôm nay. */
    val steps: Int get() = stepsState.intValue

    /** Chưa cấp quyền activity recognition thì đừng tạo sensor listener. */
    fun hasPermission(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACTIVITY_RECOGNITION,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

    /** Máy có cảm biến đếm bước hay không. */
    fun hasSensor(ctx: Context): Boolean =
        (ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null

    /** Mục tiêu bước — đọc lại từ prefs mỗi lần gọi. */
    fun goal(ctx: Context): Int = ctx.getSharedPreferences("ags_health", Context.MODE_PRIVATE)
        .getInt("ags.health.stepGoal", DEFAULT_GOAL)

    /** Đăng ký listener một lần. Không cấp quyền/máy không có cảm biến = im lặng, không lỗi. */
    @Synchronized
    fun start(ctx: Context) {
        // started is set only after registration, so a call made without permission or without a
        // sensor can be retried later.
        if (started || !hasPermission(ctx)) return
        val sm = ctx.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val s = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
        sm.registerListener(object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) = onCounter(ctx, e.values[0])

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }, s, SensorManager.SENSOR_DELAY_NORMAL)
        started = true
    }

    /** Đọc counter một lần khi chạy nền (listener chưa đăng ký): chờ event đầu tiên tối đa 3 giây. */
    suspend fun pollCounterOnce(ctx: Context) {
        if (!hasPermission(ctx)) return
        val sm = ctx.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val s = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
        withTimeoutOrNull(3_000L) {
            suspendCancellableCoroutine<Unit> { k ->
                val l = object : SensorEventListener {
                    override fun onSensorChanged(e: SensorEvent) {
                        sm.unregisterListener(this)
                        onCounter(ctx, e.values[0])
                        if (k.isActive) k.resume(Unit)
                    }
                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
                }
                k.invokeOnCancellation { sm.unregisterListener(l) }
                sm.registerListener(l, s, SensorManager.SENSOR_DELAY_FASTEST)
            }
        }
    }

    private fun onCounter(ctx: Context, counter: Float) {
        val sp = ctx.applicationContext.getSharedPreferences("ags_health", Context.MODE_PRIVATE)
        // The day key comes from the local date. When it changes, sameDay is false and
        // yesterday's baseline is ignored, so the next reconcile starts a fresh baseline.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val sameDay = sp.getString("baselineDay", "") == day
        // The -1 default and the >= 0 check turn a missing stored baseline into null.
        val base: Float? = if (sameDay) sp.getFloat("baseline", -1f).takeIf { it >= 0f } else null
        // On a new day both carry and the last shown steps start at 0, so the previous
        // day's count never leaks into today.
        val carry = if (sameDay) sp.getInt("carry", 0) else 0
        val storedLast = if (sameDay) sp.getInt("lastSteps", 0) else 0
        // Vá baseline/carry ngay mỗi event; chỉ ghi prefs khi có thay đổi hoặc sang ngày mới.
        val (newBase, newCarry, today) =
            StepMath.reconcile(counter, base, carry, if (sameDay) maxOf(steps, storedLast) else 0)
        // Events that change nothing skip the prefs write. A new day always writes, so
        // baselineDay moves forward even if the baseline and carry numbers happen to
        // match.
        if (base != newBase || carry != newCarry || !sameDay || today != storedLast) {
            sp.edit()
                .putString("baselineDay", day)
                .putFloat("baseline", newBase)
                .putInt("carry", newCarry)
                .putInt("lastSteps", today)
                .apply()
        }
        // This is Compose state, so every screen reading steps recomposes with the new
        // value.
        stepsState.intValue = today
        // Ghi bước theo phút từ counter thô.
        MinuteLog.onCounter(ctx.applicationContext, counter)
    }
}
