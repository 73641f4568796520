package com.selvalio.ags.ui.chat

import android.content.Context
import com.selvalio.ags.chat.ConvStream
import kotlinx.coroutines.delay

/** Sau debounce 350ms, ước lượng cột/dòng từ kích thước lưới và cỡ chữ rồi gửi resize
 *  (tối thiểu 46 cột x 8 dòng). */
suspend fun gridResizeTask(
    ctx: Context,
    v: Float,
    gView: GotmuxGridView,
    mockMode: Boolean,
    stream: ConvStream,
    displayMode: ConvStream.DisplayMode,
) {
    // Cancelling the coroutine during this delay drops the resize, so only a call that outlives
    // the 350 ms sends one.
    delay(350)
    val dens = ctx.resources.displayMetrics.scaledDensity
    // Cell is 0.6 by 1.2 of the scaled font size; the floor of 1 avoids dividing by zero. With
    // v=14 and density 2, a cell is 16.8 px wide, so 1080 px gives 64 columns.
    val cw = (v * dens * 0.60f).coerceAtLeast(1f)
    val ch = (v * dens * 1.2f).coerceAtLeast(1f)
    // Before layout the size is 0, which would push only the 46x8 floor.
    if (gView.width > 0 && gView.height > 0) {
        pushResize(mockMode, stream, displayMode,
            (gView.width / cw).toInt().coerceAtLeast(46), (gView.height / ch).toInt().coerceAtLeast(8))
    }
}
