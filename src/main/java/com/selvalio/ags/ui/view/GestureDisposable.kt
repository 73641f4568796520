/*
 * Runs the gesture handler's nha() when the Compose effect is disposed.
 */
package com.selvalio.ags.ui.view

import androidx.compose.runtime.DisposableEffectResult

class GestureDisposable(private val gesture: AgsGestureHandler) : DisposableEffectResult { override fun dispose() = gesture.nha() }
