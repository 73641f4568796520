/*
 * Result of a Compose disposable effect: on dispose it detaches the given lifecycle observer from
 * its owner, then calls HostUpdateCenter.unwatch for the target it was built with.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostUpdateCenter

class HostUpdateDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val target: ConvTarget,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        HostUpdateCenter.unwatch(target)
    }
}
