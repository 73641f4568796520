package com.selvalio.ags.ui.chat

import android.content.Context
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult

/**
 * Hủy đăng ký content-observer của màn chat khi rời màn.
 */
internal class ChatObserverUnregister(
  private val ctx: Context, private val obs: ContentObserver,
) : DisposableEffectResult {
  override fun dispose() {
    // Runs when the effect leaves composition; the observer then gets no further change callbacks.
    ctx.contentResolver.unregisterContentObserver(obs)
  }
}
