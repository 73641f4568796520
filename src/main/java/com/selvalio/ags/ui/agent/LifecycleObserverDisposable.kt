/*
 * Removes the given observer from the lifecycle when the Compose effect holding this result is
 * disposed.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
