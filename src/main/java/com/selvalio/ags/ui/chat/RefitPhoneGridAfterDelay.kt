/*
 * Waits 350 ms, then calls fitPhoneGrid with every argument in the same order and null for its
 * last two parameters. This function reads and writes none of the state holders it passes along,
 * so any effect on the grid views, refit counters or coalescing job comes from fitPhoneGrid.
 */
package com.selvalio.ags.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.chat.gotmux.RefitCoalescer
import com.selvalio.ags.chat.gotmux.RefitSrvLatest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

suspend fun refitPhoneGridAfterDelay(
    refitSrvLatest: RefitSrvLatest, refitCoalescer: RefitCoalescer,
    scope: CoroutineScope, refitCoalesceJob: MutableState<Job?>,
    mockMode: Boolean, debugGotmuxDemo: Boolean, displayMode: ConvStream.DisplayMode, ctx: Context, stream: ConvStream,
    gotmuxView: MutableState<GotmuxGridView?>, st: State<ConvStream.State>,
    forceTermMode: String?, phimAn: MutableState<Boolean>, gomLoi: MutableState<Boolean>, gominalView: MutableState<GominalLongCanvasView?>,
    lastAutoFitMs: MutableState<Long>, refitResizeCount: MutableState<Int>, termHost: MutableState<AgsTerminalHost?>,
) {
    // This is a suspending delay, so cancelling the caller within 350 ms skips the fit entirely.
    delay(350)
    fitPhoneGrid(refitSrvLatest, refitCoalescer, scope, refitCoalesceJob,
        mockMode, debugGotmuxDemo, displayMode, ctx, stream,
        gotmuxView, st, forceTermMode, phimAn, gomLoi, gominalView, lastAutoFitMs, refitResizeCount, termHost, null, null)
}
