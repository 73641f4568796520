package com.selvalio.ags.ui.main

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import com.selvalio.ags.ui.Haptics
import com.selvalio.ags.ui.diag.BugReport
import com.selvalio.ags.ui.diag.ScreenCapture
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
        // Vibrate only on a confirmed shake, never on raw sensor samples.
        bugActivity?.window?.decorView?.let { Haptics.tap(it) }
        // Never re-trigger while the report panel is being written.
        if (BugReport.composing) return
        if (!BugReport.asking && bugActivity != null) {
            // Drops any earlier screenshot before the new capture arrives.
            BugReport.clearScreen()
            ScreenCapture.capture(bugActivity) { f ->
                // A capture arriving after the asker closed is stale: drop its files.
                if (!BugReport.asking && !BugReport.composing) {
                    f?.parentFile?.deleteRecursively()
                } else {
                    BugReport.setScreen(f)
                }
            }
        }
        // Set even when no capture started, so later shakes skip capturing while the asker is
        // open.
        BugReport.asking = true
    }

    /**
     * Accuracy changes do not affect shake detection.
     */
    override fun onAccuracyChanged(s: Sensor?, i: Int) {}
}
