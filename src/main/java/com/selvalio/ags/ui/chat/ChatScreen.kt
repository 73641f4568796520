package com.selvalio.ags.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.chat.gominal.GominalCoTT
import com.selvalio.ags.chat.gotmux.KhungDay
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.util.AgsLog
import kotlinx.coroutines.Job

/**
 * One KhungDay is shared by every caoXin call in this file, so anything it keeps for a key is seen
 * by all later calls.
 */
private val khungDay = KhungDay()

/**
 * These helpers only get or set .value. Reading through them inside composition still subscribes
 * to the state, just as a direct read would.
 */
private fun readGomHostCu(gomHostCu: State<Boolean>): Boolean {
    return gomHostCu.value
}

private fun readGomCoGoi(gomCoGoi: MutableState<Boolean>): Boolean {
    return gomCoGoi.value
}

private fun writeGomCoGoi(gomCoGoi: MutableState<Boolean>, value: Boolean) {
    gomCoGoi.value = value
}

private fun readGomLoi(gomLoi: MutableState<Boolean>): Boolean {
    return gomLoi.value
}

private fun writeGomLoi(gomLoi: MutableState<Boolean>, value: Boolean) {
    gomLoi.value = value
}

private fun readGomAlt(gomAlt: MutableState<Boolean>): Boolean {
    return gomAlt.value
}

private fun writeGomAlt(gomAlt: MutableState<Boolean>, value: Boolean) {
    gomAlt.value = value
}

private fun readGominalView(gominalView: MutableState<GominalLongCanvasView?>): GominalLongCanvasView? {
    return gominalView.value
}

private fun writeGominalView(
    gominalView: MutableState<GominalLongCanvasView?>,
    view: GominalLongCanvasView?,
) {
    gominalView.value = view
}

private fun readGominalCoTT(gominalCoTT: MutableState<GominalCoTT?>): GominalCoTT? {
    return gominalCoTT.value
}

private fun writeGominalCoTT(gominalCoTT: MutableState<GominalCoTT?>, tt: GominalCoTT?) {
    gominalCoTT.value = tt
}

private fun readGominalCoLoi(gominalCoLoi: MutableState<String>): String {
    return gominalCoLoi.value
}

private fun writeGominalCoLoi(gominalCoLoi: MutableState<String>, s: String) {
    gominalCoLoi.value = s
}

private fun readGominalCuonOverride(gominalCuonOverride: MutableState<String?>): String? {
    return gominalCuonOverride.value
}

private fun writeGominalCuonOverride(
    gominalCuonOverride: MutableState<String?>,
    s: String?,
) {
    gominalCuonOverride.value = s
}

private fun readShowGominalMenu(showGominalMenu: MutableState<Boolean>): Boolean {
    return showGominalMenu.value
}

private fun writeShowGominalMenu(showGominalMenu: MutableState<Boolean>, value: Boolean) {
    showGominalMenu.value = value
}

private fun readShowGominalCfg(showGominalCfg: MutableState<Boolean>): Boolean {
    return showGominalCfg.value
}

private fun writeShowGominalCfg(showGominalCfg: MutableState<Boolean>, value: Boolean) {
    showGominalCfg.value = value
}

private fun readGominalNutDong(gominalNutDong: MutableState<Int>): Int {
    return gominalNutDong.value
}

private fun writeGominalNutDong(gominalNutDong: MutableState<Int>, i: Int) {
    gominalNutDong.value = i
}

private fun readNhayChipText(nhayChipText: MutableState<String?>): String? {
    return nhayChipText.value
}

private fun writeNhayChipText(nhayChipText: MutableState<String?>, s: String?) {
    nhayChipText.value = s
}

private fun readGotmuxView(gotmuxView: MutableState<GotmuxGridView?>): GotmuxGridView? {
    return gotmuxView.value
}

private fun writeGotmuxView(gotmuxView: MutableState<GotmuxGridView?>, view: GotmuxGridView?) {
    gotmuxView.value = view
}

private fun readHistFromPending(histFromPending: MutableState<Int?>): Int? {
    return histFromPending.value
}

private fun writeHistFromPending(histFromPending: MutableState<Int?>, integer: Int?) {
    histFromPending.value = integer
}

private fun readHistRequesting(histRequesting: MutableState<Boolean>): Boolean {
    return histRequesting.value
}

private fun writeHistRequesting(histRequesting: MutableState<Boolean>, value: Boolean) {
    histRequesting.value = value
}

private fun readLastSnapHist(lastSnapHist: MutableState<Int>): Int {
    return lastSnapHist.value
}

private fun writeLastSnapHist(lastSnapHist: MutableState<Int>, i: Int) {
    lastSnapHist.value = i
}

private fun readAppliedResizeCols(appliedResizeCols: MutableState<Int>): Int {
    return appliedResizeCols.value
}

private fun writeAppliedResizeCols(appliedResizeCols: MutableState<Int>, i: Int) {
    appliedResizeCols.value = i
}

private fun readAppliedResizeRows(appliedResizeRows: MutableState<Int>): Int {
    return appliedResizeRows.value
}

private fun writeAppliedResizeRows(appliedResizeRows: MutableState<Int>, i: Int) {
    appliedResizeRows.value = i
}

private fun readLastAutoFitMs(lastAutoFitMs: MutableState<Long>): Long {
    return lastAutoFitMs.value
}

private fun writeLastAutoFitMs(lastAutoFitMs: MutableState<Long>, l: Long) {
    lastAutoFitMs.value = l
}

private fun readRefitCoalesceJob(refitCoalesceJob: MutableState<Job?>): Job? {
    return refitCoalesceJob.value
}

private fun writeRefitCoalesceJob(
    refitCoalesceJob: MutableState<Job?>,
    job: Job?,
) {
    refitCoalesceJob.value = job
}

private fun readRefitResizeCount(refitResizeCount: MutableState<Int>): Int {
    return refitResizeCount.value
}

private fun writeRefitResizeCount(refitResizeCount: MutableState<Int>, i: Int) {
    refitResizeCount.value = i
}

/// Đẩy {cols,rows} vào DebugHub + (nếu không mock) phía host qua stream.
internal fun pushResize(
    mockMode: Boolean,
    stream: ConvStream,
    displayMode: ConvStream.DisplayMode,
    cols: Int,
    rows: Int,
) {
    // The grid size goes to DebugHub before the mock check, so it shows cols×rows even when
    // nothing is sent to the host.
    DebugHub.termCols = cols
    DebugHub.termRows = rows
    // In mock mode the host never receives the resize, and only this log line records it.
    if (mockMode) { AgsLog.d("term grid mock ${cols}×${rows}"); return }
    stream.resize(cols, rows)
    AgsLog.d("WS resize ${cols}×${rows} mode=$displayMode")
}

// Chiều cao khung qua KhungDay: key = bề rộng view | chiều cao màn | trạng thái phím.
internal fun caoXin(
    ctx: android.content.Context,
    forceTermMode: String?,
    debugGotmuxDemo: Boolean,
    stream: ConvStream,
    phimAn: MutableState<Boolean>,
    gomLoi: MutableState<Boolean>,
    gominalView: MutableState<GominalLongCanvasView?>,
    v: android.view.View?,
): Int {
    // With no view the height passed on is 0, and the width part of the key becomes the text
    // "null".
    val h = v?.height ?: 0
    // For example, view width 1080, screen height 2400 and readPhimAn true give the key
    // "1080|2400|true". The third argument is true only in gotmux mode, whether forced, set by the
    // demo flag or set by the stream's display mode. It also needs gomHostCu off, gomLoi off and
    // alt not active. A missing view, controller or k counts as alt off.
    return khungDay.cao(
        "${v?.width}|${ctx.resources.displayMetrics.heightPixels}|${readPhimAn(phimAn)}",
        h,
        ((forceTermMode == "gotmux" || debugGotmuxDemo || stream.displayMode.value == ConvStream.DisplayMode.Gotmux) &&
                !stream.gomHostCu.value && !readGomLoi(gomLoi) &&
                !(readGominalView(gominalView)?.controller?.k?.alt ?: false)),
    )
}
