package com.selvalio.ags.ui.agent

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostUpdateCenter

/**
 * DisposableEffectResult của [HostUpdateBanner] — khi dispose thì gỡ observer khỏi vòng đời
 * và ngừng theo dõi [target] ở [HostUpdateCenter].
 */
class HostUpdateBannerDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val target: ConvTarget,
) : DisposableEffectResult {
    /**
     * Undoes both registrations made for the banner; skipping either leaves the lifecycle observer
     * attached or target still watched in HostUpdateCenter.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        HostUpdateCenter.unwatch(target)
    }
}
