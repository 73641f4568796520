/*
 * Waits 350 ms. Then, only when host and its mobileGrid(v) result are non-null, applies those
 * columns and pushes the cols/rows resize.
 */
package com.selvalio.ags.ui.chat

import com.selvalio.ags.chat.ConvStream
import kotlinx.coroutines.delay

suspend fun applyMobileGrid(
    host: AgsTerminalHost?,
    v: Float,
    mockMode: Boolean,
    stream: ConvStream,
    displayMode: ConvStream.DisplayMode
) {
    delay(350)
    host?.mobileGrid(v)?.let { (cols, rows) ->
        host.applyColumns(cols)
        pushResize(mockMode, stream, displayMode, cols, rows)
    }
}
