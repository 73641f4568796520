/*
 * Stops the engine currently held in the shared state when Compose disposes the effect.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Dừng engine khi rời view. */
class AgsvXemViewDisposer(
    private val engineDelegate: MutableState<AgsvEngine?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the state at dispose time, so the latest engine is stopped; null skips it.
        engineDelegate.value?.stop()
    }
}
