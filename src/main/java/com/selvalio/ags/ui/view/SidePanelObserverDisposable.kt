/*
 * Effect cleanup that unregisters a lifecycle observer from its owner when the composable leaves.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Remove the lifecycle observer on exit. */
class SidePanelObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Otherwise the observer outlives the panel.
        owner.lifecycle.removeObserver(observer)
    }
}
