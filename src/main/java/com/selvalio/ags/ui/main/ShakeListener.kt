package com.selvalio.ags.ui.main

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import com.selvalio.ags.ui.Haptics
import com.selvalio.ags.ui.diag.ShakeDetector
import com.selvalio.ags.ui.diag.ShakeHint
import com.selvalio.ags.ui.tkd.TietKiemDien

/**
 * [SensorEventListener] bắt cú lắc: đưa mọi mẫu vào [ShakeDetector]; khi nhận
 * ra cú lắc thì báo [TietKiemDien] và để [ShakeHint] xử lý, kèm rung nhẹ trên
 * decorView của activity (nếu có).
 */
class ShakeListener(
    private val det: ShakeDetector,
    private val bugCtx: Context,
    private val bugActivity: Activity?,
    ) : SensorEventListener
    {

        override fun onSensorChanged(e: SensorEvent)
        {
            // Reads three axes, so the registered sensor must report at least three values; the
            // timestamp is wall-clock milliseconds.
            if (
                det.onSample(
                    e.values[0],
                    e.values[1],
                    e.values[2],
                    System.currentTimeMillis()))
            {
                // Runs on every detected shake, before the hint is handled.
                TietKiemDien.cham()
                // The haptic tap is skipped when there is no activity or its window is not yet
                // attached.
                ShakeHint.xuLyLac(bugCtx)
                { bugActivity?.window?.decorView?.let(Haptics::tap) }
            }
        }

        // Accuracy changes are ignored; only samples feed the detector.
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}

    }
