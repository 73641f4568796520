/*
 * On leaving the screen, this detaches a lifecycle observer from the SOS lifecycle owner, then
 * records one more SOS capture with the current input, device and conversation strings.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Gỡ observer vòng đời khi rời màn + chụp 1 "cảnh sau" SOS.
 */
internal class SosCaptureDisposable(
  private val sosLifecycle: LifecycleOwner, private val obs: LifecycleEventObserver,
  private val sosRecorder: SosRecorder, private val sosDev: String,
  private val sosConv: String, private val latestInputDelegate: State<String>,
) : DisposableEffectResult {
  override fun dispose() {
    sosLifecycle.lifecycle.removeObserver(obs)
    // Reading latestInputDelegate.value here, not at construction, gives the capture the input
    // that is current when the screen is left.
    sosRecorder.capture(latestInputDelegate.value, sosDev, sosConv, false)
  }
}
