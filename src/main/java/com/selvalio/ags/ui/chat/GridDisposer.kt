package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** Gỡ callback onPageUpDimmedChanged của grid khi effect bị huỷ. */
class GridDisposer(
    private val v: GotmuxGridView?
) : DisposableEffectResult {
    override fun dispose() {
        // The grid view may be null, and then disposing does nothing.
        v?.onPageUpDimmedChanged = null
    }
}
