package com.selvalio.ags.ui.main

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import com.selvalio.ags.ui.diag.BugReport
import com.selvalio.ags.ui.diag.ShakeDetector

/** Shake-to-report: on a confirmed shake, gives haptic feedback, captures
 *  the screen and raises the bug-report asker. */
class SensorWatcher(
    private val det: ShakeDetector,
    private val bugActivity: Activity?,
) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        // Only x, y and z are passed; onSample decides whether the samples count as a shake.
        if (!det.onSample(e.values[0], e.values[1], e.values[2], System.currentTimeMillis())) return
        BugReport.onShake(bugActivity)
    }

    /**
     * Accuracy changes do not affect shake detection.
     */
    override fun onAccuracyChanged(s: Sensor?, i: Int) {}
}
