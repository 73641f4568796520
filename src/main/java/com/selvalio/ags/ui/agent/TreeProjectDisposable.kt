/*
 * Serves as a Compose disposable effect result whose dispose call notifies GearCenter of a change.
 */
package com.selvalio.ags.ui.agent

import androidx.compose.runtime.DisposableEffectResult
import com.selvalio.ags.ui.gear.GearCenter

internal class TreeProjectDisposable() : DisposableEffectResult {
    override fun dispose(
    ) {
        GearCenter.notifyChanged()
    }
}
