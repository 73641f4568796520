/*
 * Converts text size v into cell dimensions using the scaled density, divides the view
 * measurements by them, and passes the clamped column and row counts to pushResize.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvalio.ags.chat.ConvStream
import kotlinx.coroutines.delay

/** Sau 350 ms: tính số cột/hàng theo cỡ chữ và kích thước view rồi gửi resize. */
suspend fun resizeGotmuxGrid(
    ctx: Context,
    v: Float,
    gView: GotmuxGridView,
    forceTermMode: String,
    debugGotmuxDemo: Boolean,
    stream: ConvStream,
    phimAn: MutableState<Boolean>,
    gomLoi: MutableState<Boolean>,
    gominalView: MutableState<GominalLongCanvasView?>,
    mockMode: Boolean,
    displayMode: ConvStream.DisplayMode
) {
    delay(350)
    val dens = ctx.resources.displayMetrics.scaledDensity
    // Example: v=14 at density 2 gives cw=16.8 and ch=33.6, so a 1080-px width gives 64 columns.
    // The 1f floor keeps the divisors positive when v is 0.
    val cw = (v * dens * 0.6f).coerceAtLeast(1f)
    val ch = (v * dens * 1.2f).coerceAtLeast(1f)
    // A view that has not been laid out yet (zero size) sends no resize.
    if (gView.width > 0 && gView.height > 0) {
        val cols = (gView.width / cw).toInt().coerceAtLeast(46)
        val rows = (caoXin(ctx, forceTermMode, debugGotmuxDemo, stream, phimAn, gomLoi, gominalView, gView) / ch).toInt().coerceAtLeast(8)
        pushResize(mockMode, stream, displayMode, cols, rows)
    }
}
