/*
 * Compose disposal result that clears the engine's focusCanh when its effect leaves composition.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.runtime.DisposableEffectResult

class SuaCanhDispose(private val cloud: AgsvSuaCloud) : DisposableEffectResult {
    override fun dispose() {
        cloud.engine.focusCanh = null
    }

}
