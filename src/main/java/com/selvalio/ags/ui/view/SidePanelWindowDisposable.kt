/*
 * Effect cleanup that clears the keep-screen-on window flag when the composable leaves; a null
 * window is ignored.
 */
package com.selvalio.ags.ui.view

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** Strip keep-screen-on on exit. */
class SidePanelWindowDisposable(
    private val window: android.view.Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
