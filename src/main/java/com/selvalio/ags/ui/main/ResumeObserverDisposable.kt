/*
 * Lets a Compose disposable effect detach a lifecycle observer when the effect leaves composition.
 */
package com.selvalio.ags.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Gỡ observer vòng đời khi hiệu ứng bị huỷ. */
class ResumeObserverDisposable(
    private val resumeOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    ) : DisposableEffectResult
    {

        override fun dispose()
        {
            // Must target the same owner the observer was registered on, or it stays attached.
            resumeOwner.lifecycle.removeObserver(observer)
        }

    }
