/*
 * Runs one delayed phone-grid fit: after a 450 ms wait it hands all the captured refit, view and
 * terminal state to fitPhoneGrid.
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

/**
 * The MutableState fields are the caller's own holders, so fitPhoneGrid receives the live state
 * objects, not copies of their values taken at construction.
 */
internal class FitPhoneGridAfterDelay(
    private val refitSrvLatest: RefitSrvLatest,
    private val refitCoalescer: RefitCoalescer,
    private val scope: CoroutineScope,
    private val refitCoalesceJob: MutableState<Job?>,
    private val mockMode: Boolean,
    private val debugGotmuxDemo: Boolean,
    private val displayMode: ConvStream.DisplayMode,
    private val ctx: Context,
    private val stream: ConvStream,
    private val gotmuxView: MutableState<GotmuxGridView?>,
    private val st: State<ConvStream.State>,
    private val forceTermMode: String?,
    private val phimAn: MutableState<Boolean>,
    private val gomLoi: MutableState<Boolean>,
    private val gominalView: MutableState<GominalLongCanvasView?>,
    private val lastAutoFitMs: MutableState<Long>,
    private val refitResizeCount: MutableState<Int>,
    private val termHost: MutableState<AgsTerminalHost?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        // delay is cancellable, so cancelling the running coroutine within these 450 ms skips the
        // fit entirely.
        delay(450L)
        // The final three arguments are always null, null and true from this caller.
        fitPhoneGrid(
            refitSrvLatest,
            refitCoalescer,
            scope,
            refitCoalesceJob,
            mockMode,
            debugGotmuxDemo,
            displayMode,
            ctx,
            stream,
            gotmuxView,
            st,
            forceTermMode,
            phimAn,
            gomLoi,
            gominalView,
            lastAutoFitMs,
            refitResizeCount,
            termHost,
            null,
            null,
            true
        )
    }
}
