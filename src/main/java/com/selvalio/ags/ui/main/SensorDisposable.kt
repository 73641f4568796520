/*
 * Bundles a lifecycle observer and a sensor listener so that one Compose dispose call detaches
 * both.
 */
package com.selvalio.ags.ui.main

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Gỡ cả lifecycle observer lẫn listener. */
class SensorDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val manager: SensorManager,
    private val listener: SensorEventListener,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        manager.unregisterListener(listener)
    }
}
