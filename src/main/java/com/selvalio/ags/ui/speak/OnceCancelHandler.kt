/*
 * Cancels the WebSocket when the awaiting coroutine is cancelled.
 */
package com.selvalio.ags.ui.speak

import okhttp3.WebSocket

internal class OnceCancelHandler(private val ws: WebSocket) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) { ws.cancel() }
}
