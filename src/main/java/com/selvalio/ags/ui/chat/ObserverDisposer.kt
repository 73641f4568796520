package com.selvalio.ags.ui.chat

import android.content.Context
import android.database.ContentObserver

import androidx.compose.runtime.DisposableEffectResult

/** Gỡ đăng ký ContentObserver khi effect bị huỷ. */
class ObserverDisposer(
    private val ctx: Context,
    private val obs: ContentObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering needs the same observer instance that was registered, which is why it is
        // held here.
        ctx.contentResolver.unregisterContentObserver(obs)
    }
}
