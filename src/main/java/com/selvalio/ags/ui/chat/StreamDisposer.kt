package com.selvalio.ags.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.debug.DebugHub

/** Khi effect bị huỷ: gỡ harness, gỡ callback, đóng socket và xoá conv đang mở khỏi DebugHub. */
class StreamDisposer(
    private val unregHarness: (() -> Unit)?,
    private val stream: ConvStream
) : DisposableEffectResult {
    override fun dispose() {
        unregHarness?.invoke()
        // Callbacks are cleared before disconnect, so anything fired while the socket closes finds
        // them null.
        stream.onSuspend = null; stream.onNewSocket = null
        stream.disconnect()
        DebugHub.openConvId = null; DebugHub.openConvTitle = null
    }
}
