package com.selvalio.ags.ui.chat

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.chat.gotmux.GotmuxFlags
import com.selvalio.ags.chat.gotmux.GotmuxHarness
import com.selvalio.ags.chat.gotmux.GotmuxLogic
import com.selvalio.ags.chat.gotmux.RefitCoalescer
import com.selvalio.ags.chat.gotmux.RefitSrvLatest
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.util.AgsLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun buildChatEffect(
    conversation: AGSConversation,
    mockMode: Boolean,
    stream: ConvStream,
    ctx: Context,
    gotmuxView: MutableState<GotmuxGridView?>,
    gominalView: MutableState<GominalLongCanvasView?>,
    gomCoGoi: MutableState<Boolean>,
    gotData: MutableState<Boolean>,
    gomLoi: MutableState<Boolean>,
    gomAlt: MutableState<Boolean>,
    gominalCoTT: MutableState<GominalCoTT?>,
    gominalCoLoi: MutableState<String?>,
    gominalCuonOverride: MutableState<String?>,
    nhayChipText: MutableState<String?>,
    scope: CoroutineScope,
    termHost: MutableState<AgsTerminalHost?>,
    lastSnapHist: MutableState<Int>,
    followBottom: MutableState<Boolean>,
    histRequesting: MutableState<Boolean>,
    histFromPending: MutableState<Int?>,
    appliedResizeCols: MutableState<Int>,
    appliedResizeRows: MutableState<Int>,
    pendingGotmuxFontSp: FloatArray,
    lastAutoFitMs: MutableState<Long>,
    refitSrvLatest: RefitSrvLatest,
    refitCoalescer: RefitCoalescer,
    refitCoalesceJob: MutableState<Job?>,
    debugGotmuxDemo: Boolean,
    displayMode: ConvStream.DisplayMode,
    st: State<AgsSettingsStore.State>,
    forceTermMode: String?,
    phimAn: MutableState<Boolean>,
    refitResizeCount: MutableState<Int>,
    disposableEffect: DisposableEffectScope,
): DisposableEffectResult = disposableEffect.run {
    // Ghi thông tin màn đang mở cho DebugHub.
    DebugHub.setScreenName("Chat")
    DebugHub.setOpenConvId(conversation.id)
    DebugHub.setOpenConvTitle(conversation.displayTitle)
    DebugHub.setMockMode(mockMode)

    stream.setOnSuspend { gotmuxView.value?.suspendWork() }
    // Socket mới → reset lưới gotmux và canvas gominal.
    stream.setOnNewSocket { gotmuxView.value?.resetSession(); gominalView.value?.reset(); gomCoGoi.value = false }
    stream.setOnGominalGoi { goi ->
        gotData.value = true
        // Error packets raise the error flag, and frame packets clear it. Any other type only
        // marks that data arrived.
        if (goi.type == "gominal_loi") gomLoi.value = true
        else if (goi.type == "gominal_khung") { gomCoGoi.value = true; gomLoi.value = false }
        gominalView.value?.nhan(goi)
        // Cập nhật cờ alt-screen theo khung hiện tại của canvas.
        gomAlt.value = gominalView.value?.controller?.k?.alt == true
    }
    stream.setOnGominalCo { co -> gominalCoTT.value = co; gominalCoLoi.value = ""; gominalCuonOverride.value = null }
    stream.setOnGominalCoLoi { loi -> gominalCoLoi.value = loi }
    // Không tìm thấy prompt để nhảy → hiện chip; hướng "sau" thì cuộn về đáy.
    stream.setOnGominalNhay { sau, tim ->
        if (!tim) {
            nhayChipText.value = if (sau) "Không còn prompt sau đó" else "Không còn prompt trước đó"
            if (sau) gominalView.value?.veDay()
        }
    }
    // The column argument is ignored, and only the found flag and direction matter.
    stream.setOnGotmuxNhay { sau, tim, _cot ->
        if (!tim) {
            nhayChipText.value = if (sau) "Không còn prompt sau đó" else "Không còn prompt trước đó"
            if (sau) gotmuxView.value?.scrollToBottom()
        }
    }

    // The returned unregister function is kept so dispose can remove the harness listener.
    val unregHarness = GotmuxHarness.register(ctx) { cmd -> handleHarnessCommand(scope, gotmuxView, cmd) }

    stream.setOnOutput { bytes, snap -> handleOutput(stream, gotData, termHost, bytes, snap) }
    stream.setOnScreenCells { snap ->
        gotData.value = true
        // Recorded even when no grid view exists yet.
        lastSnapHist.value = snap.hist
        val _fl = GotmuxFlags.current
        gotmuxView.value?.also { v ->
            v.setHoldFont(_fl.refit && stream.refit.holdFont(snap.cols))
            if (_fl.hist) v.feedHostHist(snap.hist, snap.hbase)
        }
        // The snapshot is applied after any host history is fed, and it honours the current
        // follow-bottom state.
        gotmuxView.value?.applySnapshot(snap, followBottom.value)
        DebugHub.setTermCols(snap.cols); DebugHub.setTermRows(snap.rows)
    }
    stream.setOnHistoryCells { chunk -> handleHistoryChunk(stream, gotmuxView, histRequesting, histFromPending, chunk) }

    // Server resize xong → ghi cột/hàng đã áp dụng và đặt lại cỡ chữ cho lưới gotmux.
    stream.setOnResizeOk { _, c, r ->
        appliedResizeCols.value = c; appliedResizeRows.value = r
        DebugHub.setTermCols(c); DebugHub.setTermRows(r)
        gotmuxView.value?.run {
            // Cỡ chữ lấy từ giá trị chờ của phiên, nếu NaN thì lấy từ prefs.
            val phoneFont = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
                .getFloat("ags.native.phoneFontSize", 13f)
            // The pending font size is used once and then set back to NaN. Later resize
            // confirmations fall back to the saved phone font size, which defaults to 13.
            val p = pendingGotmuxFontSp[0].let { pp -> if (!pp.isNaN()) pp else phoneFont }
            pendingGotmuxFontSp[0] = Float.NaN
            // The size is clamped to 8..28 sp, so a stored 30 becomes 28 and a 6 becomes 8.
            setFontSp(p.coerceIn(8f, 28f))
        }
    }
    stream.setOnReady { srvCols, srvRows ->
        onStreamReady(scope, lastAutoFitMs, refitSrvLatest, refitCoalescer, refitCoalesceJob, mockMode, debugGotmuxDemo, displayMode, ctx, stream, gotmuxView, st, forceTermMode, phimAn, gomLoi, gominalView, refitResizeCount, termHost, srvCols, srvRows)
    }

    // Mock mode never calls connect, but dispose still calls disconnect.
    if (mockMode) {
        // Không mạng → emulator local + chào để thấy bề mặt terminal.
        termHost.value?.writeOutput(
            "\u001b[32mAGS mock terminal\u001b[0m\r\nCuộc chat #${conversation.id} · ${conversation.displayTitle}\r\n".toByteArray(Charsets.UTF_8),
            replace = true,
        )
        // Chỉ bản debug: intent extra ép trạng thái host chưa đăng nhập.
        if (BuildConfig.DEBUG &&
            (ctx as? Activity)?.intent
                ?.getBooleanExtra("ags.debug.seedHostChuaDangNhap", false) == true
        ) {
            stream.debugForceHostChuaDangNhap()
        }
    } else {
        // connect sau khi đã đăng ký các callback.
        stream.connect()
    }

    onDispose {
        // The harness is unregistered before the stream disconnects.
        unregHarness()
        stream.disconnect()
    }
}

/** Lệnh harness điều khiển lưới gotmux; lệnh không biết chỉ ghi log. */
private fun handleHarnessCommand(
    scope: CoroutineScope,
    gotmuxView: MutableState<GotmuxGridView?>,
    cmd: String,
) {
    // Without a grid view the command is dropped and not logged.
    val v = gotmuxView.value ?: return
    when (cmd) {
        "heal" -> v.healSilent("harness")
        "zzz" -> v.zzzSignal()
        "zzz2" -> { v.zzzSignal(); scope.launch { harnessZzz2Action(v) } }
        "pageup", "page_up" -> v.scrollPageUp()
        "bottom" -> v.scrollToBottom()
        else -> AgsLog.d("harness cmd lạ: $cmd")
    }
}

private fun handleOutput(
    stream: ConvStream,
    gotData: MutableState<Boolean>,
    termHost: MutableState<AgsTerminalHost?>,
    bytes: ByteArray,
    snap: Boolean,
) {
    // Set before the mode check, so data counts as received even when Gotmux mode drops the bytes.
    gotData.value = true
    // In Gotmux mode the grid is fed by screen-cell snapshots, and raw output never reaches the
    // terminal host.
    if (stream.displayMode.value == ConvStream.DisplayMode.Gotmux) return
    termHost.value?.writeOutput(bytes, replace = snap)
}

private fun handleHistoryChunk(
    stream: ConvStream,
    gotmuxView: MutableState<GotmuxGridView?>,
    histRequesting: MutableState<Boolean>,
    histFromPending: MutableState<Int?>,
    chunk: GotmuxLogic.HistoryChunk,
) {
    // Cờ hist bật → nạp chunk theo vị trí; còn lại prepend rồi xin tiếp trang kế.
    if (GotmuxFlags.current.hist) { gotmuxView.value?.feedHistory(chunk.from, chunk.lines); return }
    gotmuxView.value?.prependHistory(chunk.lines)
    // Cleared before a possible next request, so the flag is only true while a page is in flight.
    histRequesting.value = false
    // Pages are 200 lines. The next start comes from the pending offset when set, otherwise from
    // the chunk's own start.
    val tiep = GotmuxLogic.nextHistoryFrom(histFromPending.value ?: chunk.from, 200, chunk.lines.size)
    // Paging stops when there is no next offset or it reaches the total. Clearing the pending
    // offset ends the request chain.
    if (tiep != null && tiep < chunk.total) {
        histFromPending.value = tiep
        histRequesting.value = true
        stream.requestHistory(tiep, 200)
    } else {
        histFromPending.value = null
    }
}

private fun onStreamReady(
    scope: CoroutineScope,
    lastAutoFitMs: MutableState<Long>,
    refitSrvLatest: RefitSrvLatest,
    refitCoalescer: RefitCoalescer,
    refitCoalesceJob: MutableState<Job?>,
    mockMode: Boolean,
    debugGotmuxDemo: Boolean,
    displayMode: ConvStream.DisplayMode,
    ctx: Context,
    stream: ConvStream,
    gotmuxView: MutableState<GotmuxGridView?>,
    st: State<AgsSettingsStore.State>,
    forceTermMode: String?,
    phimAn: MutableState<Boolean>,
    gomLoi: MutableState<Boolean>,
    gominalView: MutableState<GominalLongCanvasView?>,
    refitResizeCount: MutableState<Int>,
    termHost: MutableState<AgsTerminalHost?>,
    srvCols: Int?,
    srvRows: Int?,
) {
    // The timestamp is zeroed before the initial fit runs.
    lastAutoFitMs.value = 0L
    fitPhoneGrid(refitSrvLatest, refitCoalescer, scope, refitCoalesceJob, mockMode, debugGotmuxDemo, displayMode, ctx, stream, gotmuxView, st, forceTermMode, phimAn, gomLoi, gominalView, lastAutoFitMs, refitResizeCount, termHost, srvCols, srvRows, initial = true)
    // Refit thêm một lần trong coroutine sau onReady.
    scope.launch {
        refitAfterReady(refitSrvLatest, refitCoalescer, scope, refitCoalesceJob, mockMode, debugGotmuxDemo, displayMode, ctx, stream, gotmuxView, st, forceTermMode, phimAn, gomLoi, gominalView, lastAutoFitMs, refitResizeCount, termHost)
    }
}

private fun readShowAttach(showAttach: MutableState<Boolean>): Boolean = showAttach.value
private fun writeShowAttach(showAttach: MutableState<Boolean>, value: Boolean) { showAttach.value = value }

private fun readShowInboxAttach(showInboxAttach: MutableState<Boolean>): Boolean = showInboxAttach.value
private fun writeShowInboxAttach(showInboxAttach: MutableState<Boolean>, value: Boolean) { showInboxAttach.value = value }
