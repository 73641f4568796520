package com.selvalio.ags.ui.chat

import com.selvalio.ags.chat.ConvStream
import kotlinx.coroutines.delay

/** Sau debounce 350ms, lấy cột/dòng từ host theo cỡ chữ, áp số cột cho host
 *  rồi gửi resize. */
suspend fun hostColumnsResizeTask(
    host: AgsTerminalHost?,
    v: Float,
    mockMode: Boolean,
    stream: ConvStream,
    displayMode: ConvStream.DisplayMode,
) {
    delay(350)
    // A null host or null grid sends nothing.
    host?.mobileGrid(v)?.let { (cols, rows) ->
        host.applyColumns(cols)
        pushResize(mockMode, stream, displayMode, cols, rows)
    }
}
