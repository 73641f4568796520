package com.selvalio.ags.ui.main

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.selvalio.ags.ui.diag.ShakeHint
import com.selvalio.ags.ui.tkd.TietKiemDien

/**
 * Dọn khi hiệu ứng bị huỷ: gỡ observer vòng đời, huỷ đăng ký listener cảm
 * biến, tắt cờ sẵn sàng của [ShakeHint] và dừng [TietKiemDien].
 */
class ShakeSensorDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val manager: SensorManager,
    private val listener: ShakeListener,
    ) : DisposableEffectResult
    {

        override fun dispose()
        {
            // Removing the observer first stops lifecycle events from reaching a listener that is
            // being torn down.
            owner.lifecycle.removeObserver(observer)
            manager.unregisterListener(listener)
            // Reset so ShakeHint no longer treats shakes as available once the listener is gone.
            ShakeHint.sanSang = false
            TietKiemDien.stop()
        }

    }
