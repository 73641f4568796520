/*
 * Builds the live chat screen for one conversation. A ConvStream, created per target and
 * conversation, carries terminal data to one of three surfaces: a GotmuxGridView fed by
 * screen-cell snapshots, a GominalLongCanvasView fed by host packets, or an AgsTerminalHost fed by
 * raw output bytes. The composer, key bar, attachment chips and sheets send prompts, keys, pastes
 * and uploads back through that stream or through HostClient. ChatScreen owns all shared state as
 * remembered MutableState holders and passes them to top-level helpers, so a helper changes the
 * screen only by writing those holders. buildChatEffect registers its stream callbacks before
 * calling connect, and returns the DisposableEffectResult that runs when the stream key changes or
 * the screen leaves composition. Grid sizing runs through caoXin, fitPhoneGrid and pushResize, and
 * actions that share data pass through needConsent first, rerunning themselves once consent is
 * given.
 */
package com.selvalio.ags.ui.chat

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.selvalio.ags.ui.speak.LaiXeScreen
import com.selvalio.ags.ui.speak.VoiceChatUpdates
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.AgsFreeChip
import org.json.JSONObject
import org.json.JSONArray
import com.selvalio.ags.chat.AgsMamxGear
import com.selvalio.ags.chat.AgsDonTuyenChip
import com.selvalio.ags.chat.ComposerDraft
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.chat.EngineNames
import com.selvalio.ags.chat.PtyBus
import com.selvalio.ags.chat.PtyPool
import com.selvalio.ags.chat.ghimOwner
import com.selvalio.ags.chat.gominal.GominalCfg
import com.selvalio.ags.chat.gominal.GominalCoTT
import com.selvalio.ags.chat.gominal.ManChatMenu
import com.selvalio.ags.chat.gotmux.Clock
import com.selvalio.ags.chat.gotmux.GotmuxFlags
import com.selvalio.ags.chat.gotmux.GotmuxGlyph
import com.selvalio.ags.chat.gotmux.GotmuxHarness
import com.selvalio.ags.chat.gotmux.GotmuxLogic
import com.selvalio.ags.chat.gotmux.GotmuxRefitController
import com.selvalio.ags.chat.gotmux.KhungDay
import com.selvalio.ags.chat.gotmux.PhoneGrid
import com.selvalio.ags.chat.gotmux.RefitCoalescer
import com.selvalio.ags.chat.gotmux.RefitSrvLatest
import com.selvalio.ags.chat.gotmux.graphemesOf
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.AGSProject
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.SharePending
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.debug.DebugHub
import com.selvalio.ags.net.DeviceId
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.net.HostUpdateCenter
import com.selvalio.ags.ui.chat.editor.ChipFlow
import com.selvalio.ags.ui.chat.editor.ImageEditorScreen
import com.selvalio.ags.ui.agent.CuuHoDialog
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.personal.AIConsent
import com.selvalio.ags.ui.personal.AppPrefs
import com.selvalio.ags.ui.personal.AIConsentDialog
import com.selvalio.ags.ui.personal.ConsentGate
import com.selvalio.ags.ui.view.AgsGhiChuBus
import com.selvalio.ags.ui.view.FileViewerScreen
import com.selvalio.ags.ui.view.JsonfFormContent
import com.selvalio.ags.ui.view.SidePanel
import com.selvalio.ags.ui.view.sidePanelSaveNote
import com.selvalio.ags.util.AgsLog
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.text.Charsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single KhungDay held at file level and used by every caoXin call. Whatever it keeps between
 * calls is therefore shared by all ChatScreen instances and outlives any one of them.
 */
private val khungDay = KhungDay()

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
    // DebugHub gets the requested size first, even in mock mode. Mock mode then logs and returns
    // before stream.resize, so in that mode no resize ever reaches the host.
    DebugHub.termCols = cols
    DebugHub.termRows = rows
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
    // A null view gives height 0 and a key whose width part is the text "null". The third argument
    // to khungDay.cao is true only when gotmux is in effect (forced by the debug extra, turned on
    // by the demo flag, or the stream's display mode is Gotmux) and stream.gomHostCu, gomLoi and
    // the canvas's controller.k.alt are all false. Any one of those being true turns the argument
    // false.
    val h = v?.height ?: 0
    return khungDay.cao(
        "${v?.width}|${ctx.resources.displayMetrics.heightPixels}|${readPhimAn(phimAn)}",
        h,
        ((forceTermMode == "gotmux" || debugGotmuxDemo || stream.displayMode.value == ConvStream.DisplayMode.Gotmux) &&
                !stream.gomHostCu.value && !readGomLoi(gomLoi) &&
                !(readGominalView(gominalView)?.controller?.k?.alt ?: false)),
    )
}

/**
 * Màn chat với một agent: terminal sống (lưới GoTMUX hoặc khung dài Gominal) nối qua [ConvStream],
 * thanh tên + chip + phím nhanh + ô soạn prompt, đính kèm và các bảng phụ.
 */
@Composable
fun ChatScreen(
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    projectId: Int,
    projectName: String,
    mockMode: Boolean,
    onLeaveChat: () -> Unit,
    onInfoChat: (AGSProject, AGSConversation) -> Unit,
    onRenamed: (String) -> Unit,
    onSwitchTarget: (ConvTarget) -> Unit,
    onSwitchChat: (AGSProject, AGSConversation, ConvTarget) -> Unit,
) {
    // Debug inputs below come from the hosting Activity's intent. When ctx is not an Activity,
    // activityIntent is null, and the intent-driven options fall back to empty, false or null.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val focusMgr = LocalFocusManager.current
    val activityIntent = (ctx as? Activity)?.intent
    val debug = BuildConfig.DEBUG
    // In release builds forceTermMode is the empty string. Comparisons with "gotmux" in useGominal
    // and caoXin then never force the gotmux path, and the choice depends only on stream and
    // packet state.
    val forceTermMode = if (debug) activityIntent?.getStringExtra("ags.debug.forceTermMode").orEmpty() else ""
    val debugGotmuxDemo = debug && activityIntent?.getBooleanExtra("ags.debug.gotmuxDemo", false) == true
    val debugD11bShot = if (debug) activityIntent?.getStringExtra("ags.debug.d11bShot") else null
    val debugD12Shot = if (debug) activityIntent?.getStringExtra("ags.debug.d12Shot") else null
    val debugAgsFree = debug && activityIntent?.getBooleanExtra("ags.debug.agsFree", false) == true

    // The stream is rebuilt whenever target.cacheKey or conversation.id changes. Every value
    // remembered with the stream as its key, and every effect keyed on it, then starts fresh.
    // Plain remember values such as gotmuxView, chips' highlight and the sheet flags survive the
    // switch.
    val stream = remember(target.cacheKey, conversation.id) { ConvStream(ctx, session, target, conversation.id) }
    val st = stream.state.collectAsState()
    val displayMode by stream.displayMode.collectAsState()
    val notRunning by stream.notRunningWhy.collectAsState()
    val slash by stream.slashBanner.collectAsState()
    // Kept as a State rather than a delegated value, because useGominal reads .value here and the
    // same State feeds caoXin through stream.gomHostCu.
    val gomHostCu = stream.gomHostCu.collectAsState()
    val dangGhim by stream.dangGhim.collectAsState()
    // The draft store is rebuilt together with the stream. The input holder at 393 is seeded from
    // draft.pull(), or with an empty string when pull returns null.
    val draft = remember(stream) { ComposerDraft(ctx, target, conversation.id) }
    val sosRecorder = remember { SosRecorder(SosDB.shared(ctx)) }
    val sosDev = remember { DeviceId.current(ctx) }
    // The SOS key joins the target key and the conversation id with a '#'. For example, cacheKey
    // "k1" and id 42 give "k1#42".
    val sosConv = "${target.cacheKey}#${conversation.id}"
    // ConsentGate gets two lambdas: one reads AIConsent.consented(ctx), the other stores consent
    // as true. needConsent calls guard on it, and AIConsentDialog near the end of the screen
    // agrees or declines while the gate has a pending request.
    val consentGate = remember { ConsentGate({ AIConsent.consented(ctx) }, { AIConsent.set(ctx, true) }) }

    val input = remember(stream) { mutableStateOf(draft.pull().orEmpty()) }
    // Attachment chips are held newest first, because attachUris inserts each new chip at index 0.
    // The list resets with the stream.
    val chips = remember(stream) { mutableStateListOf<AttachChip>() }
    // True while any chip is uploading. attachUris and the chip remove handler both recompute it
    // from the chips list, and it blocks sending in doSend and in both send buttons.
    val uploading = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }
    val composerFocused = remember { mutableStateOf(false) }
    // A counter rather than a flag. Every increment asks the composer to take focus again, even if
    // the previous request already succeeded.
    val focusSignal = remember { mutableStateOf(0) }
    // Whether the terminal views stick to the newest output. It is passed into applySnapshot on
    // every screen-cell update and is toggled by setFollow.
    val followBottom = remember { mutableStateOf(true) }
    val atBottom = remember { mutableStateOf(true) }
    val highlightChip = remember { mutableStateOf<Long?>(null) }
    val gotmuxView = remember { mutableStateOf<GotmuxGridView?>(null) }
    val gominalView = remember { mutableStateOf<GominalLongCanvasView?>(null) }
    val termHost = remember { mutableStateOf<AgsTerminalHost?>(null) }
    // Turns true on the first output bytes, screen-cell snapshot or gominal packet, and also once
    // the debug demo scene is loaded. After that the connecting overlay is hidden. It resets with
    // each new stream.
    val gotData = remember(stream) { mutableStateOf(false) }
    // gomCoGoi becomes true when a gominal_khung packet arrives and resets to false on every new
    // socket. useGominal needs it true, so the long canvas appears only after the host has sent a
    // frame.
    val gomCoGoi = remember(stream) { mutableStateOf(false) }
    val gomLoi = remember(stream) { mutableStateOf(false) }
    val gomAlt = remember(stream) { mutableStateOf(false) }
    val gominalCoTT = remember(stream) { mutableStateOf<GominalCoTT?>(null) }
    val gominalCoLoi = remember(stream) { mutableStateOf("") }
    val gominalCuonOverride = remember(stream) { mutableStateOf<String?>(null) }
    val nhayChipText = remember { mutableStateOf<String?>(null) }
    // Holds the hist count from the latest screen-cell snapshot. historyNearTop starts legacy
    // history paging only while it is above zero.
    val lastSnapHist = remember(stream) { mutableStateOf(0) }
    // histRequesting and histFromPending together stop overlapping legacy history requests. They
    // are set when a page is requested and cleared or advanced in handleHistoryChunk.
    val histRequesting = remember(stream) { mutableStateOf(false) }
    val histFromPending = remember(stream) { mutableStateOf<Int?>(null) }
    // Columns and rows the server confirmed through setOnResizeOk. They reset to 0 with each new
    // stream.
    val appliedResizeCols = remember(stream) { mutableStateOf(0) }
    val appliedResizeRows = remember(stream) { mutableStateOf(0) }
    // A one-slot array used as a mutable box shared with non-composable helpers. NaN means no font
    // is waiting. applySharedPhoneFont and sizerFontChanged fill the slot, and the resize_ok
    // callback reads it once and puts NaN back.
    val pendingGotmuxFontSp = remember { floatArrayOf(Float.NaN) }
    // Time in milliseconds of the last resize that fitPhoneGrid sent. onStreamReady sets it back
    // to 0 before the first fit on each ready.
    val lastAutoFitMs = remember { mutableStateOf(0L) }
    // refitSrvLatest keeps the latest server columns and rows for fitPhoneGrid. refitCoalescer
    // decides whether a Retry outcome may schedule a new delayed fit. Both are rebuilt with the
    // stream.
    val refitSrvLatest = remember(stream) { RefitSrvLatest() }
    val refitCoalescer = remember(stream) { RefitCoalescer() }
    val refitCoalesceJob = remember { mutableStateOf<Job?>(null) }
    val refitResizeCount = remember { mutableStateOf(0) }
    // Starts true and is then kept equal to !imeVisible by the IME effect. It is part of the
    // caoXin key, so opening or closing the keyboard changes the height lookup.
    val phimAn = remember { mutableStateOf(true) }
    val askOn = remember(stream) { mutableStateOf(false) }
    val askUI = remember(stream) { mutableStateOf<HostClient.AskUI?>(null) }
    val showAttach = remember { mutableStateOf(false) }
    val showInboxAttach = remember { mutableStateOf(false) }
    val showMemTree = remember { mutableStateOf(false) }
    val showSizer = remember { mutableStateOf(false) }
    // The sizer starts from the saved phone font size, 13 when none is saved. The same preference
    // key is read by fitPhoneGrid, phoneGridForClaim and the resize_ok callback, so they all
    // follow what applySharedPhoneFont writes.
    val sizerFont = remember { mutableStateOf(ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).getFloat("ags.native.phoneFontSize", 13f)) }
    val sizerPush = remember { mutableStateOf<Job?>(null) }
    val showGominalMenu = remember { mutableStateOf(false) }
    val showGominalCfg = remember { mutableStateOf(false) }
    // The initial count is read through GominalCfg.NUT_KEY with a default of 10. saveNutDong later
    // writes the value with a literal key.
    val gominalNutDong = remember { mutableStateOf(ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).getInt(GominalCfg.NUT_KEY, 10)) }
    val showViewer = remember { mutableStateOf(false) }
    val viewerHiddenRemotely = remember { mutableStateOf(false) }
    val showSide = remember { mutableStateOf(false) }
    val showLaiXe = remember { mutableStateOf(false) }
    // VoiceChatUpdates is configured once per stream with the target, conversation id and session.
    // voiceWaitEffect then connects it to prompt acceptance.
    val voiceWait = remember(stream) { VoiceChatUpdates(ctx).apply { cauHinh(target, conversation.id, session) } }
    val sideKb = LocalSoftwareKeyboardController.current
    val composing = remember { mutableStateOf(false) }
    // The prompt history sheet can open on first composition only in debug builds, when the seed
    // extra is set or PromptHistoryShot.active(ctx) is true.
    val showHistory = remember { mutableStateOf(debug && (activityIntent?.getBooleanExtra("ags.debug.seedPromptHistory", false) == true || PromptHistoryShot.active(ctx))) }
    val showSwitcher = remember { mutableStateOf(false) }
    val showRename = remember { mutableStateOf(false) }
    val showRelay = remember { mutableStateOf(false) }
    val showCollab = remember { mutableStateOf(false) }
    val showCombo = remember { mutableStateOf(false) }
    // The collab flag starts from conversation.remoteInject and counts only when that is exactly
    // true, so null means off. CollabTab updates it later.
    val collabOn = remember(stream) { mutableStateOf(conversation.remoteInject == true) }
    val autoStarted = remember(stream) { mutableStateOf(false) }
    val autoStarting = remember(stream) { mutableStateOf(false) }
    val attachHd = remember { mutableStateOf(AttachPrefs.hd(ctx)) }
    val attachDoc = remember { mutableStateOf(AttachPrefs.readCheap(ctx)) }
    // The AGS FREE and Đơn tuyến chip states start as default objects and are then replaced by the
    // pty event collectors and by host replies.
    val agsFree = remember(stream) { mutableStateOf(AgsFreeChip()) }
    val agsFreeHint = remember { mutableStateOf("") }
    val agsFreeHintTok = remember { mutableStateOf(0) }
    val showAgsFreeGear = remember { mutableStateOf(false) }
    val donTuyen = remember(stream) { mutableStateOf(AgsDonTuyenChip()) }
    val donTuyenGear = remember(stream) { mutableStateOf<AgsMamxGear?>(null) }
    val donTuyenMenu = remember { mutableStateOf(false) }
    val donTuyenQuanLy = remember { mutableStateOf(false) }
    val donTuyenLoi = remember { mutableStateOf("") }
    val cuuHo = remember { mutableStateOf(false) }
    val suggests = remember { mutableStateListOf<Suggest>() }
    val editingChip = remember { mutableStateOf<Pair<AttachChip, File>?>(null) }
    val editShot = remember { mutableStateOf<File?>(null) }
    // An AtomicLong holding the timestamp of the last screenshot offered as a suggestion.
    // captureScreen compares against it so the same shot is not suggested twice.
    val lastShotSuggestMs = remember { AtomicLong(0L) }
    val title = remember(stream) { mutableStateOf(conversation.displayTitle) }
    // Re-parsed from the current input on every recomposition. A non-null result shows
    // MentionPicker, whose replacements cut the input at q.at.
    val mention = MentionQuery.parse(input.value)
    // Gominal is used only when the debug override does not force gotmux, a gominal frame has
    // arrived, no gominal error is flagged, and the host has not set gomHostCu. Any one of these
    // failing returns the screen to the gotmux grid.
    val useGominal = forceTermMode != "gotmux" && gomCoGoi.value && !gomLoi.value && !gomHostCu.value
    // The lookup lambda prefers the in-session override set by the menu's cuon action. Otherwise
    // it reads the saved string under the key GominalCfg.cung hands in, so a toggle takes effect
    // before the preference is read back.
    val gominalCung = GominalCfg.cung(gominalCoTT.value, conversation.id.toString()) {
        gominalCuonOverride.value ?: ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).getString(it, null)
    }

    DisposableEffect(stream) {
        // displayMode is passed as the value collected in the composition that started the effect.
        // Callbacks that need the live mode read stream.displayMode.value instead.
        buildChatEffect(conversation, mockMode, stream, ctx, gotmuxView, gominalView, gomCoGoi, gotData, gomLoi, gomAlt,
            gominalCoTT, gominalCoLoi, gominalCuonOverride, nhayChipText, scope, termHost, lastSnapHist, followBottom,
            histRequesting, histFromPending, appliedResizeCols, appliedResizeRows, pendingGotmuxFontSp, lastAutoFitMs,
            refitSrvLatest, refitCoalescer, refitCoalesceJob, debugGotmuxDemo, displayMode, st, forceTermMode, phimAn,
            refitResizeCount, this)
    }
    // Keyed on the stream, so switching conversations removes the prompt-accepted hook and stops
    // the old voice wait before the new one is wired.
    DisposableEffect(stream) { voiceWaitEffect(stream, voiceWait, ctx, this) }
    // Ghi chú trang gửi (AgsGhiChuBus): lưu thành ghi chú nhanh rồi mở khay ghi chú.
    DisposableEffect(Unit) {
        // A note sent through AgsGhiChuBus is saved on the IO dispatcher. On success the side
        // panel opens; any failure becomes a toast carrying the exception message.
        AgsGhiChuBus.bind { t ->
            scope.launch {
                runCatching { withContext(Dispatchers.IO) { sidePanelSaveNote(mockMode, ctx, session, t) } }
                    .onSuccess { showSide.value = true }.onFailure { toast.value = "Không lưu được: ${it.message}" }
            }
        }
        GhiChuBindDisposable()
    }
    // Phiên đang dừng → bật lại một lần rồi nối lại.
    LaunchedEffect(notRunning) {
        // Restarts whenever notRunning changes. It does nothing in mock mode or when the stream
        // reports no stopped reason.
        if (notRunning != null && !mockMode) autoStartConversation(ctx, session, target, conversation, autoStarted, autoStarting, stream)
    }
    // Kênh sự kiện của máy: lượt xong (rảnh / turn.sync) → nạp câu trả lời còn thiếu của lưới;
    // chip AGS FREE và Đơn tuyến của cuộc này; host bảo hiện viewer (view.show: bắt kịp hàng đợi) hay ẩn (view.hide).
    // Cuộc đang hiện là hội active của viewer.
    LaunchedEffect(stream) {
        // The viewer is pointed at this conversation even in mock mode. Only the event collectors
        // below are skipped when mocking.
        ViewerCenter.activate(conversation.id.toString())
        if (mockMode) return@LaunchedEffect
        // All collectors run inside this effect, so they are cancelled together when the stream
        // key changes. Each one drops events whose conversation id does not match this
        // conversation's id text.
        val pty = PtyPool.get(ctx, session, target)
        val me = conversation.id.toString()
        // view.show catch-up runs on the IO dispatcher because catchUpQueue may call the host.
        // Every matching event runs it again.
        launch(Dispatchers.IO) { PtyBus.viewShow.collect { if (it.conv == me) catchUpQueue(ctx, session, target, conversation, showViewer) } }
        launch { PtyBus.viewHide.collect(ViewerHiddenCollector(conversation, showViewer, viewerHiddenRemotely)) }
        // Idle and turn-stop events read stream.displayMode.value at the time of the event, so a
        // mode change after the effect started still takes effect.
        launch { pty.idle.collect { answerOnIdleTurnEnd(pty, conversation, stream.displayMode.value, gotmuxView) } }
        launch { pty.turnStop.seq.collect { if (pty.turnStop.lastConv == me) turnEndGotmux(pty, conversation, stream.displayMode.value, gotmuxView) } }
        launch { pty.agsFree.seq.collect { if (pty.agsFree.lastConv == me) agsFree.value = pty.agsFree.lastChip } }
        // Collected directly rather than launched, so this collect keeps the effect body suspended
        // for the screen's lifetime.
        pty.donTuyen.seq.collect { if (pty.donTuyen.lastConv == me) donTuyen.value = pty.donTuyen.lastChip }
    }
    LaunchedEffect(donTuyen.value.coChip) {
        // Runs when the chip first reports coChip, and again if it turns off and back on. It
        // fetches the gear over GET because the body is null, and skips the call in mock mode.
        if (donTuyen.value.coChip && !mockMode) donTuyenGear.value = AgsMamxGear.parseRaw(donTuyenGoi(ctx, session, target, "api/don-tuyen/gear?conv=${conversation.id}", null))
    }
    // Ask mode: vỏ prompt của plugin và trạng thái bật theo cuộc chat.
    LaunchedEffect(stream) {
        // AskUiLoader is invoked with the IO coroutine scope as its argument. The ask prompt
        // wrapper and the on flag arrive in askUI and askOn for doSend to use.
        if (!mockMode) withContext(Dispatchers.IO) { AskUiLoader(ctx, session, target, conversation, askOn, askUI)(this) }
    }
    // Nháp tự lưu và sổ SOS theo từng lần gõ.
    LaunchedEffect(input.value) {
        // The effect restarts on every change to the input text. Both the draft save and the SOS
        // recorder therefore see each keystroke, and draft.schedulePut decides when to write.
        draft.schedulePut(input.value)
        sosRecorder.onInput(input.value, sosDev, sosConv)
    }
    val imeVisible = WindowInsets.isImeVisible
    LaunchedEffect(imeVisible) {
        // Returns early when phimAn already equals !imeVisible. For example, when the keyboard
        // opens, imeVisible becomes true, phimAn flips from true to false, and one delayed refit
        // is scheduled. A repeat of the same visibility schedules nothing.
        if (phimAn.value == !imeVisible) return@LaunchedEffect
        phimAn.value = !imeVisible
        refitPhoneGridAfterDelay(refitSrvLatest, refitCoalescer, scope, refitCoalesceJob, mockMode, debugGotmuxDemo,
            stream.displayMode.value, ctx, stream, gotmuxView, st, forceTermMode, phimAn, gomLoi, gominalView,
            lastAutoFitMs, refitResizeCount, termHost)
    }
    // Clears the jump-result pill 2500 ms after it appears. New text restarts the effect, and with
    // it the timer.
    LaunchedEffect(nhayChipText.value) { if (nhayChipText.value != null) { delay(2500); nhayChipText.value = null } }
    LaunchedEffect(highlightChip.value) {
        val id = highlightChip.value ?: return@LaunchedEffect
        // After ChipFlow.HIGHLIGHT_MS, ChipFlow.highlightAfterTimeout gets the current highlight
        // and the id this effect started with. A newer highlight set in the meantime restarts the
        // effect anyway.
        delay(ChipFlow.HIGHLIGHT_MS); highlightChip.value = ChipFlow.highlightAfterTimeout(highlightChip.value, id)
    }
    // Nội dung chia sẻ đã chọn cuộc chat này: chữ vào ô soạn, tệp tải lên như đính kèm.
    val shareNow = SharePending.pending.collectAsState().value
    LaunchedEffect(shareNow?.picked) {
        // Shared content is used only when both the conversation id and the target key match.
        // SharePending.take() runs before the content is applied, so a recomposition cannot apply
        // the same share twice.
        val sh = shareNow?.takeIf { it.convId == conversation.id && it.targetKey == target.cacheKey } ?: return@LaunchedEffect
        SharePending.take()
        sh.text?.let { input.value = ChatDrop.mergeText(input.value, it) }
        // Shared files go through the normal attach path, including the consent check. An empty
        // uri list returns at once inside attachUris.
        attachUris(ctx, scope, consentGate, mockMode, chips, highlightChip, uploading, input, session, target, conversation, toast, composerFocused, focusSignal, sh.uris)
    }
    DisposableEffect(Unit) {
        // The observer's handler runs on the main looper, so new-image notifications update the
        // suggests list on the main thread. It watches the external images URI including
        // descendants.
        val handler = Handler(Looper.getMainLooper())
        val obs = SuggestObserver(handler, ctx, HashSet(), suggests)
        ctx.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, obs)
        // On leaving, the observer is unregistered and the current input is handed to
        // sosRecorder.capture with true as the last argument.
        onDispose { ctx.contentResolver.unregisterContentObserver(obs); sosRecorder.capture(input.value, sosDev, sosConv, true) }
    }

    // Recreated on every recomposition so it captures the current useGominal and state holders.
    // Both the composer and the history sheet's send call it.
    val send: () -> Unit = {
        doSend(draft, target, mockMode, stream, haptic, focusMgr, ctx, useGominal, sosRecorder, sosDev, sosConv, chips,
            input, uploading, consentGate, termHost, toast, st, askOn, askUI, composerFocused, followBottom, gotmuxView, gominalView)
    }
    // In mock mode key bytes are echoed into termHost as output. Otherwise they go to the stream
    // without a consent check.
    val keys: (ByteArray) -> Unit = { b ->
        if (mockMode) termHost.value?.writeOutput(b, false) else stream.sendKeys(b)
    }
    // Wraps needConsent for the key bar: true means the action is held until consent, and the
    // passed action runs after agreement.
    val gate: (() -> Unit) -> Boolean = { a -> needConsent(consentGate, "Chưa gõ thẳng: bạn chưa đồng ý chia sẻ dữ liệu với AI.", a) }
    // Chữ từ form của viewer và ghi chú của khay gửi thẳng vào cuộc chat; false khi cuộc chat chưa chạy.
    val sendText: (String) -> Boolean = { t -> (mockMode || st.value == ConvStream.State.Live).also { if (it && !mockMode) stream.sendPrompt(t) } }

    // Children are stacked in order, so the full-screen composer, image editors, driving screen,
    // file viewer, side panel and toast drawn after the Column cover it.
    Box(Modifier.fillMaxSize().background(Color(0xFF0B1020))) {
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding().navigationBarsPadding()) {
            // Thanh trên: đổi cuộc, tên chat, cài đặt cuộc chat; dưới nó relay, app store, AGSMem.
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The switcher shows running only in the Live state. Tapping the logo leaves the
                // chat, and tapping the arrow opens ConvSwitcherSheet.
                ConvSwitcherButton(conversation.agentID, running = st.value == ConvStream.State.Live, onLogo = onLeaveChat,
                    onArrow = { showSwitcher.value = true })
                // The banner's page-up action scrolls the gotmux grid. When no grid view is bound
                // yet it does nothing.
                ChatNameBanner(title.value, onTap = { showRename.value = true }, modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                    engine = EngineNames.display(displayMode), convId = conversation.id.toLong(),
                    pageUp = { gotmuxView.value?.scrollPageUp() }, pageUpDim = false)
                // openConvGear receives showRename, so the gear path can open the rename dialog as
                // well.
                IconButton(onClick = { openConvGear(conversation, projectId, target, showRename) }) {
                    Icon(Icons.Default.Settings, "Cài đặt cuộc chat", tint = Color.White)
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                RelayHeaderButton(session, target, mockMode) { showRelay.value = true }
                AppStoreButton(session, target, mockMode)
                ConvMemoryGroup(session, target, conversation.id, mockMode, onToast = { toast.value = it },
                    onInsertText = { t -> input.value = ChatDrop.mergeText(input.value, t); focusSignal.value += 1 },
                    onOpenTree = { showMemTree.value = true })
            }
            RamBar(session, target, mockMode) { toast.value = it }
            // The AGS FREE chip shows when the pty says the conversation has it, or when the debug
            // flag seeds it.
            if (agsFree.value.coChip || debugAgsFree) {
                AgsFreeChipView(agsFree.value, agsFreeHint.value,
                    onToggle = { scope.launch { runAgsFreeCheck(debugAgsFree, conversation, scope, agsFree, ctx, session, target, agsFreeHint, agsFreeHintTok) } },
                    onGear = { showAgsFreeGear.value = true }, modifier = Modifier.align(Alignment.End))
            }
            if (donTuyen.value.coChip) {
                // Việc Đơn tuyến gửi host; chip / gear mới lấy từ trả lời, lỗi thì hiện ở menu.
                fun goi(path: String, body: JSONObject, apDung: (String) -> Unit) {
                    scope.launch {
                        val raw = donTuyenGoi(ctx, session, target, path, body.put("conv", conversation.id.toString()))
                        // A null reply sets the error text and skips apDung. A reply clears the
                        // error before apDung parses it into the new chip or gear.
                        if (raw == null) donTuyenLoi.value = "Không gọi được máy" else { donTuyenLoi.value = ""; apDung(raw) }
                    }
                }
                // onTask calls the host directly instead of launching. It keeps the previous gear
                // when parsing returns null, and returns an error string only when the call
                // failed.
                AgsDonTuyenChipView(donTuyen.value, "", donTuyenMenu.value, donTuyenGear.value, donTuyenLoi.value,
                    onChon = { k, v -> goi("api/don-tuyen/gear", JSONObject().put("khoa", k.key).put("id", v)) { donTuyenGear.value = AgsMamxGear.parseRaw(it) } },
                    quanLy = donTuyenQuanLy.value, onQuanLy = { donTuyenQuanLy.value = it },
                    onTask = { viec, ids, ten ->
                        val raw = donTuyenGoi(ctx, session, target, "api/don-tuyen/task", JSONObject().put("conv", conversation.id.toString())
                            .put("viec", viec).put("ids", JSONArray(ids)).put("ten", ten))
                        raw?.let { donTuyenGear.value = AgsMamxGear.parseRaw(it) ?: donTuyenGear.value }
                        if (raw == null) "Không gọi được máy" else null
                    },
                    onToggle = { goi("api/don-tuyen", JSONObject().put("viec", if (donTuyen.value.bat) "tat" else "bat")) { donTuyen.value = AgsDonTuyenChip.parseRaw(it) } },
                    onToggleMenu = { donTuyenMenu.value = !donTuyenMenu.value },
                    onDismissMenu = { donTuyenMenu.value = false },
                    onToggleDefault = { goi("api/don-tuyen", JSONObject().put("viec", "mac_dinh").put("mac_dinh", !donTuyen.value.macDinh)) { donTuyen.value = AgsDonTuyenChip.parseRaw(it) } },
                    onCuuHo = { cuuHo.value = true },
                    modifier = Modifier.align(Alignment.End))
                // 🛟 mở dialog cứu hộ: chat cứu hộ mới tạo trong dự án này thì mở luôn.
                if (cuuHo.value) CuuHoDialog(session, target, AGSProject(projectId, projectName),
                    { c -> onSwitchChat(AGSProject(projectId, projectName), c, target) }, { cuuHo.value = false })
            }
            // The slash banner shows while the stream holds one. Dismissing it goes through the
            // stream.
            slash?.let { SlashBannerView(it) { stream.dismissSlashBanner() } }
            // Terminal: lưới GoTMUX, khung dài Gominal phủ lên khi host gửi khung.
            Box(Modifier.weight(1f).fillMaxWidth().pointerInput(useGominal) { swipeInput(showSide, useGominal, this, haptic, gotmuxView) }) {
                // The factory creates the grid once per AndroidView instance. The identity check
                // in update makes the binding run only when a different view object appears, not
                // on every recomposition.
                AndroidView(factory = { c -> GotmuxGridView(c) }, modifier = Modifier.fillMaxSize(), update = { v ->
                    if (gotmuxView.value !== v) {
                        bindGotmuxView(debugGotmuxDemo, ctx, gotmuxView, scope, session, target, conversation, showViewer, mockMode,
                            stream, consentGate, focusMgr, composerFocused, histRequesting, histFromPending, lastSnapHist, debugD12Shot, gotData, v)
                        v.onAtBottomChanged = { atBottom.value = it }
                    }
                })
                // The gominal canvas is always composed on top of the grid. It is only moved
                // off-screen when unused, so switching modes keeps its instance.
                chatScreenOverlay(gominalCung, mockMode, stream, haptic, ctx, consentGate, focusMgr, scope, session, target,
                    conversation, debugD11bShot, debugD12Shot, useGominal, followBottom, gominalView, gotmuxView, termHost,
                    composerFocused, showViewer)
                // Connecting shows only before any data has arrived. notRunning falls back to the
                // stream's status text only in the HostChuaDangNhap or Failed states, and an empty
                // status text counts as none.
                TermStateOverlay(connecting = !mockMode && st.value == ConvStream.State.Connecting && !gotData.value,
                    autoStarting = autoStarting.value, slow = false,
                    notRunning = notRunning ?: stream.statusText.collectAsState().value.takeIf { st.value == ConvStream.State.HostChuaDangNhap || st.value == ConvStream.State.Failed }?.ifEmpty { null },
                    modifier = Modifier.align(Alignment.Center))
                // The pill shows the text that nhayPrompt or the jump callbacks placed in
                // nhayChipText, until the 2500 ms effect clears it.
                nhayChipText.value?.let { Text(it, color = Color.White, fontSize = 13.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(10.dp).background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 6.dp)) }
                // The jump-to-bottom button shows only in grid mode while the grid reports it is
                // not at the bottom. Tapping it turns following back on.
                if (!atBottom.value && !useGominal) {
                    Text("↓", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp).clip(RoundedCornerShape(50)).background(Color(0xFFB5F23D))
                            .clickable { setFollow(ctx, followBottom, true); gotmuxView.value?.setFollowBottom(true) }
                            .padding(horizontal = 12.dp, vertical = 4.dp).semantics { contentDescription = "Về đáy" })
                }
                // Every action first removes the suggestion from the list, so it cannot be acted
                // on twice. Insert attaches the image uri, note imports it, and edit copies it
                // into a fresh cache file for the editor.
                FileSuggestOverlay(suggests, FileSuggestPrefs.seconds(ctx), remember { SuggestDrag() },
                    onInsert = { sg -> suggests.remove(sg); attachUris(ctx, scope, consentGate, mockMode, chips, highlightChip, uploading, input, session, target, conversation, toast, composerFocused, focusSignal, listOf(sg.uri)) },
                    onNote = { sg -> suggests.remove(sg); scope.launch { importSuggestAndToast(ctx, sg, toast) } },
                    onEdit = { sg -> suggests.remove(sg)
                        scope.launch { openEditShot(File(File(ctx.cacheDir, "shared").apply { mkdirs() }, "edit-${System.nanoTime()}.png"), ctx, sg, editShot, toast) } },
                    onDismiss = { sg -> suggests.remove(sg) })
            }
            // Keys and paste are enabled only in mock mode or the Live state. The sizer button
            // opens the gominal menu in gominal mode and toggles the font sizer otherwise.
            AgentKeyBar(
                enabled = mockMode || st.value == ConvStream.State.Live,
                followBottom = followBottom.value,
                onToggleFollow = {
                    setFollow(ctx, followBottom, !followBottom.value)
                    gotmuxView.value?.setFollowBottom(followBottom.value)
                    gominalView.value?.setFollowBottom(followBottom.value)
                },
                onRaw = keys,
                onPrompt = { t -> if (!mockMode) stream.sendPrompt(t) },
                onPaste = { pastePhone(ctx, stream, consentGate) },
                onViewer = { showViewer.value = true },
                onHistory = { showHistory.value = true },
                onAttach = { openAttach(mockMode, haptic, showAttach, consentGate, st) },
                onSizer = { if (useGominal) showGominalMenu.value = true else showSizer.value = !showSizer.value },
                onTerminalFocus = {
                    if (useGominal) gominalView.value?.requestTerminalFocus()
                    else gotmuxView.value?.let { focusComposerAndTerminal(focusMgr, it, composerFocused) }
                },
                onCapture = { captureScreen(ctx, this@Box, lastShotSuggestMs, suggests, toast) },
                onCollab = { showCollab.value = true },
                collabOn = collabOn.value,
                sizerOpen = showSizer.value,
                attachHd = attachHd.value,
                attachDoc = attachDoc.value,
                onAttachLong = { showInboxAttach.value = true },
                gate = gate,
            )
            // Removing a chip cancels its upload job, recomputes uploading from the chips left,
            // deletes the chip's upload line from the input, and deletes the uploaded file on the
            // host in the background. Failures of that delete are ignored.
            if (chips.isNotEmpty()) {
                AttachChipsRow(chips, onOpen = { c -> c.path?.let { p -> scope.launch { openViewer(c.name, ctx, session, target, p, conversation, "", showViewer) } } },
                    onRemove = { c -> c.job?.cancel(); chips.remove(c); uploading.value = chips.any { it.state == "uploading" }
                        c.path?.let { p -> input.value = ChipFlow.removeUploaded(input.value, p) }
                        c.upName?.let { n -> if (!mockMode) scope.launch(Dispatchers.IO) { runCatching { deleteAttachmentUpload(ctx, session, target, conversation, n) } } } },
                    highlightId = highlightChip.value, onEdit = { c -> beginEdit(chips, ctx, haptic, editingChip, editShot, toast, c) })
            }
        // Picking a row keeps the input up to q.at and appends the mention tag, dropping the typed
        // query. For example, "hi @ab" with at 3 becomes "hi " plus the tag. Closing also cuts the
        // input at q.at.
        mention?.let { q ->
                MentionPicker(session, target, q.query, onPick = { row -> input.value = input.value.substring(0, q.at) + MentionTag.insert(row.id, row.label) },
                    onClose = { input.value = input.value.substring(0, q.at) })
            }
            // canSend needs non-blank text, no upload in progress, and mock or Live state.
            // ChatPromptBar checks the same three conditions.
            PromptComposer(
                value = input.value,
                onValueChange = { input.value = it },
                focused = composerFocused.value,
                onFocusedChange = { composerFocused.value = it },
                canSend = input.value.isNotBlank() && !uploading.value && (mockMode || st.value == ConvStream.State.Live),
                onSend = send,
                onMic = { doMic(focusMgr, sideKb, composerFocused, showLaiXe) },
                onHideKeyboard = { focusMgr.clearFocus() },
                onInsertPrompt = { t -> input.value = ChatDrop.mergeText(input.value, t); focusSignal.value += 1 },
                onHistory = { showHistory.value = true },
                onAttach = { openAttach(mockMode, haptic, showAttach, consentGate, st) },
                attachHd = attachHd.value,
                attachDoc = attachDoc.value,
                onAttachLong = { showInboxAttach.value = true },
                onPaste = { pastePhone(ctx, stream, consentGate) },
                onPasteUris = { uris -> attachUris(ctx, scope, consentGate, mockMode, chips, highlightChip, uploading, input, session, target, conversation, toast, composerFocused, focusSignal, uris) },
                onExpand = { composing.value = true },
                askLabel = askUI.value?.label,
                askOn = askOn.value,
                onToggleAsk = {
                    askOn.value = !askOn.value
                    if (!mockMode) scope.launch(Dispatchers.IO) { SetAskOnTask(ctx, session, target, conversation, askOn.value, askOn, askUI, toast).run() }
                },
                focusSignal = focusSignal.value,
                fontSp = PromptPrefs.fontSp(ctx),
                hasChips = chips.isNotEmpty(),
                live = mockMode || st.value == ConvStream.State.Live,
                askSymbol = askUI.value?.symbol,
            )
        }
        // The full-screen composer shares input, chips and the send path with the inline composer.
        // Collapsing it keeps the typed text.
        if (composing.value) {
            ChatPromptBar(draft, PromptPrefs.fontSp(ctx), mockMode, target, consentGate, st, stream, askOn, askUI, haptic, focusMgr,
                ctx, useGominal, sosRecorder, sosDev, sosConv, composing, input, uploading, chips, termHost, toast,
                composerFocused, followBottom, gotmuxView, gominalView)
        }
        // Editing a chip that is already uploaded: onDone goes through saveEditedChip, which
        // replaces the old chip and its line in the input.
        editingChip.value?.let { (c, f) ->
            ImageEditorScreen(f, onDone = { saveEditedChip(ctx, scope, consentGate, mockMode, chips, highlightChip, uploading, input, session,
                target, conversation, toast, composerFocused, focusSignal, c, it) }, onDismiss = { editingChip.value = null })
        }
        // The screenshot editor attaches the edited file as a new chip. Dismissing it only clears
        // editShot.
        editShot.value?.let { f ->
            ImageEditorScreen(f, onDone = { attachUris(ctx, scope, consentGate, mockMode, chips, highlightChip, uploading, input, session,
                target, conversation, toast, composerFocused, focusSignal, listOf(Uri.fromFile(it))) }, onDismiss = { editShot.value = null })
        }
        // Closing the driving screen also stops the voice wait. Voice prompts are sent through
        // sendVoicePrompt with the consent gate and stream state.
        if (showLaiXe.value) {
            LaiXeScreen(session, target, conversation.id, mockMode, voiceWait,
                onSend = { t -> sendVoicePrompt(t, mockMode, ctx, stream, consentGate, toast, st) },
                onClose = { stopVoiceWait(voiceWait, showLaiXe) })
        }
        // Forms inside the file viewer send text through sendText, so they get false back while
        // the chat is not Live.
        if (showViewer.value) {
            FileViewerScreen(session, target, conversation.id, mockMode, { showViewer.value = false }) { f ->
                JsonfFormContent(session, target, f.sourcePath, mockMode, f.heThong == true, conversation.id.toString(),
                    { showViewer.value = false }, sendText)
            }
        }
        // The side panel sends through sendText as well, and gets the Live flag to show whether
        // sending is possible.
        if (showSide.value) Box(Modifier.align(Alignment.CenterEnd).statusBarsPadding()) {
            SidePanel(session, target, mockMode, mockMode || st.value == ConvStream.State.Live, { sendText(it) }, { showSide.value = false })
        }
        // One toast at a time: a new message replaces the old one, and onDone clears it.
        ToastPill(toast.value, onDone = { toast.value = null })
    }

    // Các bảng phụ.
    consentGate.pending?.let {
        // Declining returns a message from the gate, which is shown as a toast.
        AIConsentDialog(onAgree = { consentGate.agree() }, onDecline = { toast.value = consentGate.decline() })
    }
    // In mock mode the popup gets no HostClient. The HD and document toggles only update local
    // state here.
    if (showAttach.value) {
        AttachPopup(onDismiss = { showAttach.value = false }, onHdChange = { attachHd.value = it },
            onPick = { uris -> attachUris(ctx, scope, consentGate, mockMode, chips, highlightChip, uploading, input, session, target, conversation, toast, composerFocused, focusSignal, uris) },
            client = if (mockMode) null else HostClient(ctx, session, target), onDocChange = { attachDoc.value = it }, toast = { toast.value = it })
    }
    if (showInboxAttach.value) {
        InboxAttachPicker(onDismiss = { showInboxAttach.value = false },
            onPick = { uris -> attachUris(ctx, scope, consentGate, mockMode, chips, highlightChip, uploading, input, session, target, conversation, toast, composerFocused, focusSignal, uris) })
    }
    if (showMemTree.value) MemoryTreeSheet(session, target, mockMode) { showMemTree.value = false }
    // A projectId of 0 or less is passed as null. Picking fills the composer, while sending fills
    // it and calls send at once.
    if (showHistory.value) PromptHistorySheet(session, target, conversation.id, projectId.takeIf { it > 0 }, conversation.agentID.orEmpty(), mockMode,
        onPick = { t -> input.value = t; focusSignal.value += 1 }, onSend = { t -> input.value = t; send() }, onDismiss = { showHistory.value = false })
    if (showSizer.value) {
        // The sizer is limited to 8 to 28 sp. Saving applies the font everywhere and, when not
        // mocked, claims the phone grid with "ghim" if phoneGridForClaim could compute one.
        SizerSheet(if (dangGhim) "Cỡ chữ terminal · đã ghim cỡ" else "Cỡ chữ terminal", sizerFont.value, 8f, 28f,
            onChange = { v -> sizerFontChanged(stream.displayMode.value, gotmuxView.value, pendingGotmuxFontSp, scope, termHost.value, sizerFont, sizerPush,
                ctx, forceTermMode, debugGotmuxDemo, stream, phimAn, gomLoi, gominalView, mockMode, v) },
            onSave = {
                applySharedPhoneFont(ctx, pendingGotmuxFontSp, mockMode, sizerFont, gominalView, gotmuxView, forceTermMode, debugGotmuxDemo, stream, phimAn, gomLoi, stream.displayMode.value, sizerFont.value)
                // Khổ vừa điện thoại được ghim cho cuộc chat (claim chờ ack ghim của host).
                if (!mockMode) phoneGridForClaim(stream.displayMode.value, ctx, gotmuxView, sizerFont, forceTermMode, debugGotmuxDemo, stream, phimAn,
                    gomLoi, gominalView, termHost)?.let { (c, r) -> stream.sendResizeClaim("ghim", c, r) }
                showSizer.value = false
            },
            onDismiss = { showSizer.value = false })
    }
    if (showGominalMenu.value) {
        val co = gominalCoTT.value
        // The font step buttons compute the next size with ManChatMenu.buocCo, capped at 28, and
        // apply it through applySharedPhoneFont, which clamps it again to 8 to 28.
        GominalMenuDialog(gmSan = useGominal, nhay = co?.nhay == true, cung = gominalCung, coGhim = co?.coGhim == true,
            ghimCua = co?.ghimCua(ghimOwner(ctx)) == true, fontSp = sizerFont.value,
            onBuocCo = { d -> applySharedPhoneFont(ctx, pendingGotmuxFontSp, mockMode, sizerFont, gominalView, gotmuxView, forceTermMode, debugGotmuxDemo, stream, phimAn, gomLoi, stream.displayMode.value, ManChatMenu.buocCo(sizerFont.value.toDouble(), d, 28.0).toFloat()) },
            onAction = { id -> gominalMenuClick(useGominal, gominalCung, ctx, conversation, mockMode, stream, gominalView, gominalNutDong, followBottom, gotmuxView, nhayChipText, gominalCuonOverride, showGominalMenu, showGominalCfg, id) },
            onDismiss = { showGominalMenu.value = false })
    }
    if (showGominalCfg.value) {
        // Changes to the button count are saved locally by saveNutDong. Ghim requests go to the
        // host only outside mock mode.
        GominalCfgSheet(gominalNutDong.value, { saveNutDong(ctx, gominalNutDong, it) }, gominalCoTT.value, ghimOwner(ctx), gominalCoLoi.value,
            onGhim = { op, ep -> if (!mockMode) stream.sendGominalGhim(op, ep) }, onDismiss = { showGominalCfg.value = false })
    }
    if (showSwitcher.value) {
        // Picking a conversation on the same target keeps the current target. onPickOther passes
        // the new target along.
        ConvSwitcherSheet(session, target, conversation.id, mockMode,
            onPick = { p, c -> onSwitchChat(p, c, target) },
            onPickOther = { p, c, t -> onSwitchChat(p, c, t) },
            onDismiss = { showSwitcher.value = false })
    }
    if (showRelay.value) RelaySheet(session, target, mockMode) { showRelay.value = false }
    if (showCollab.value) {
        // CollabTab reports its on state back into collabOn, which the key bar shows.
        Dialog(onDismissRequest = { showCollab.value = false }) {
            Box(Modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xFF171A21))) {
                CollabTab(session, target, conversation.id, mockMode, onState = { collabOn.value = it }, onToast = { toast.value = it })
            }
        }
    }
    if (showAgsFreeGear.value) {
        // Changes from the gear sheet go through agsFreeForViec with the same hint state as the
        // chip toggle.
        AgsFreeGearSheet(target, conversation.id.toString(), session, agsFree.value,
            onDoi = { viec -> agsFreeForViec(viec, debugAgsFree, conversation, scope, agsFree, ctx, session, target, agsFreeHint, agsFreeHintTok) },
            onDismiss = { showAgsFreeGear.value = false }, debugSeed = debugAgsFree)
    }
    if (showRename.value) {
        // The name field is remembered only while the dialog is shown. It leaves composition when
        // the dialog closes, so each opening starts from the current title.
        var name by remember { mutableStateOf(title.value) }
        AlertDialog(
            onDismissRequest = { showRename.value = false },
            title = renameChatTitle,
            text = { OutlinedTextField(name, { name = it }, label = chatNameLabel, singleLine = true) },
            confirmButton = {
                Button(onClick = {
                    showRename.value = false
                    val t = name.trim()
                    if (t.isNotEmpty()) scope.launch {
                        // On success the callback updates the local title and reports the new name
                        // to the caller. Blank names are never sent because of the trim check.
                        renameChatConversation(mockMode, ctx, session, target, conversation, t, { nt -> title.value = nt; onRenamed(nt) }, toast)
                    }
                }, content = saveButtonLabel)
            },
            dismissButton = { Button(onClick = { showRename.value = false }, content = cancelButtonLabel) },
        )
    }
}

/**
 * Runs inside the stream-keyed DisposableEffect. It records the screen for DebugHub, wires every
 * ConvStream callback to the view holders, registers the gotmux harness, and then either writes
 * the mock greeting or connects. Its result is the teardown object built from the harness
 * unregister function and the stream.
 */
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
    gominalCoLoi: MutableState<String>,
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
    st: State<ConvStream.State>,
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

    // Suspending the stream also suspends the grid's work. This runs through gotmuxView.value, so
    // it does nothing before a grid is bound.
    stream.setOnSuspend { gotmuxView.value?.suspendWork() }
    // Socket mới → reset lưới gotmux và canvas gominal.
    stream.setOnNewSocket { gotmuxView.value?.resetSession(); gominalView.value?.reset(); gomCoGoi.value = false }
    // Every gominal packet marks data as received. gominal_loi sets the error flag, which drops
    // useGominal; gominal_khung sets gomCoGoi and clears the error. Packets of any other type only
    // reach the canvas.
    stream.setOnGominalGoi { goi ->
        gotData.value = true
        if (goi.type == "gominal_loi") gomLoi.value = true
        else if (goi.type == "gominal_khung") { gomCoGoi.value = true; gomLoi.value = false }
        // The canvas handles the packet before the alt flag is read at 880, so gomAlt reflects the
        // frame just received.
        gominalView.value?.nhan(goi)
        // Cập nhật cờ alt-screen theo khung hiện tại của canvas.
        gomAlt.value = gominalView.value?.controller?.k?.alt == true
    }
    // A new co state clears the previous error text and the local scroll override, so the host's
    // value takes effect again.
    stream.setOnGominalCo { co -> gominalCoTT.value = co; gominalCoLoi.value = ""; gominalCuonOverride.value = null }
    stream.setOnGominalCoLoi { loi -> gominalCoLoi.value = loi }
    // Không tìm thấy prompt để nhảy → hiện chip; hướng "sau" thì cuộn về đáy.
    stream.setOnGominalNhay { sau, tim ->
        if (!tim) {
            // A failed jump shows the "no more" pill. Only the forward direction also scrolls to
            // the bottom.
            nhayChipText.value = if (sau) "Không còn prompt sau đó" else "Không còn prompt trước đó"
            if (sau) gominalView.value?.veDay()
        }
    }
    // Same handling as the gominal jump, for the grid. The column argument is ignored.
    stream.setOnGotmuxNhay { sau, tim, _cot ->
        if (!tim) {
            nhayChipText.value = if (sau) "Không còn prompt sau đó" else "Không còn prompt trước đó"
            if (sau) gotmuxView.value?.scrollToBottom()
        }
    }

    // The returned value unregisters the harness. It is passed into ConvStreamTeardown below.
    val unregHarness = GotmuxHarness.register(ctx) { cmd -> handleHarnessCommand(scope, gotmuxView, cmd) }

    // Raw output also marks data as received. handleOutput drops the bytes while in Gotmux mode.
    stream.setOnOutput { bytes, snap -> handleOutput(stream, gotData, termHost, bytes, snap) }
    stream.setOnScreenCells { snap ->
        gotData.value = true
        // Records the snapshot's hist count so historyNearTop knows whether legacy paging has
        // anything to fetch.
        lastSnapHist.value = snap.hist
        val _fl = GotmuxFlags.current
        gotmuxView.value?.also { v ->
            v.setHoldFont(_fl.refit && stream.refit.holdFont(snap.cols))
            if (_fl.hist) v.feedHostHist(snap.hist, snap.hbase)
        }
        // followBottom is read at each snapshot, so turning following off leaves the grid where it
        // is while new rows arrive.
        gotmuxView.value?.applySnapshot(snap, followBottom.value)
        DebugHub.setTermCols(snap.cols); DebugHub.setTermRows(snap.rows)
    }
    stream.setOnHistoryCells { chunk -> handleHistoryChunk(stream, gotmuxView, histRequesting, histFromPending, chunk) }

    // Server resize xong → ghi cột/hàng đã áp dụng và đặt lại cỡ chữ cho lưới gotmux.
    stream.setOnResizeOk { _, c, r ->
        appliedResizeCols.value = c; appliedResizeRows.value = r
        // The applied size is also mirrored to DebugHub. The grid's font is set only when a grid
        // is bound.
        DebugHub.setTermCols(c); DebugHub.setTermRows(r)
        gotmuxView.value?.run {
            // Cỡ chữ lấy từ giá trị chờ của phiên, nếu NaN thì lấy từ prefs.
            val phoneFont = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
                .getFloat("ags.native.phoneFontSize", 13f)
            // A pending font from the sizer is used once and then reset to NaN, so a later
            // resize_ok falls back to the saved preference. For example, pending 16 gives 16 now,
            // and the next ack uses the stored 13. The value is then clamped to 8 to 28.
            val p = pendingGotmuxFontSp[0].let { pp -> if (!pp.isNaN()) pp else phoneFont }
            pendingGotmuxFontSp[0] = Float.NaN
            setFontSp(p.coerceIn(8f, 28f))
        }
    }
    // Called when the stream is ready, with the server's columns and rows, which may be null.
    stream.setOnReady { srvCols, srvRows ->
        onStreamReady(scope, lastAutoFitMs, refitSrvLatest, refitCoalescer, refitCoalesceJob, mockMode, debugGotmuxDemo, displayMode, ctx, stream, gotmuxView, st, forceTermMode, phimAn, gomLoi, gominalView, refitResizeCount, termHost, srvCols, srvRows)
    }

    // In mock mode nothing connects. A greeting is written to termHost if one is bound, and a
    // debug extra can force the HostChuaDangNhap state.
    if (mockMode) {
        // Không mạng → emulator local + chào để thấy bề mặt terminal.
        termHost.value?.writeOutput(
            "\u001b[32mAGS mock terminal\u001b[0m\r\nCuộc chat #${conversation.id} · ${conversation.displayTitle}\r\n".toByteArray(Charsets.UTF_8),
            true,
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

    // The harness is unregistered before the stream callbacks are cleared and it disconnects.
    ConvStreamTeardown(unregHarness, stream)
}

/** Lệnh harness điều khiển lưới gotmux; lệnh không biết chỉ ghi log. */
private fun handleHarnessCommand(
    scope: CoroutineScope,
    gotmuxView: MutableState<GotmuxGridView?>,
    cmd: String,
) {
    // Harness commands are ignored until a grid view is bound. Unknown commands are only logged.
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
    // Data is marked as received before the mode check, so the connecting overlay clears even when
    // the bytes are dropped.
    gotData.value = true
    // In Gotmux mode the grid is drawn from screen-cell snapshots, so raw bytes are not also
    // written to the terminal host.
    if (stream.displayMode.value == ConvStream.DisplayMode.Gotmux) return
    termHost.value?.writeOutput(bytes, snap)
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
    // Legacy paging path: the chunk's lines are prepended and the in-flight flag is cleared before
    // deciding on the next page of 200 lines.
    gotmuxView.value?.prependHistory(chunk.lines)
    histRequesting.value = false
    // The next start comes from the pending start, or from the chunk's own start when none is
    // pending. Paging continues only while GotmuxLogic.nextHistoryFrom returns a start below
    // chunk.total; otherwise the pending start is cleared and paging stops.
    val tiep = GotmuxLogic.nextHistoryFrom(histFromPending.value ?: chunk.from, 200, chunk.lines.size)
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
    st: State<ConvStream.State>,
    forceTermMode: String?,
    phimAn: MutableState<Boolean>,
    gomLoi: MutableState<Boolean>,
    gominalView: MutableState<GominalLongCanvasView?>,
    refitResizeCount: MutableState<Int>,
    termHost: MutableState<AgsTerminalHost?>,
    srvCols: Int?,
    srvRows: Int?,
) {
    // The last auto-fit time is reset before the first fit, so the ready fit is never treated as
    // coming just after an earlier one.
    lastAutoFitMs.value = 0L
    // The first fit passes initial as true, so refitSrvLatest is updated even when both server
    // values are null.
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

/** Gọi lại [attachUris] với đúng danh sách uri và chip đang sửa. */
private fun reattachUris(
    uris: List<Uri>,
    edit: ChipEdit?,
    ctx: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    consentGate: ConsentGate,
    mockMode: Boolean,
    chips: androidx.compose.runtime.snapshots.SnapshotStateList<AttachChip>,
    highlightChipDelegate: MutableState<Long?>,
    uploadingDelegate: MutableState<Boolean>,
    inputDelegate: MutableState<String>,
    session: AGSSession?,
    target: ConvTarget?,
    conversation: AGSConversation?,
    toastDelegate: MutableState<String?>,
    composerFocusedDelegate: MutableState<Boolean>,
    focusSignalDelegate: MutableState<Int>,
) {
    attachUris(
        ctx, scope, consentGate, mockMode, chips, highlightChipDelegate,
        uploadingDelegate, inputDelegate, session, target, conversation,
        toastDelegate, composerFocusedDelegate, focusSignalDelegate, uris, edit,
    )
}

private var MutableState<Boolean>.attachHd: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.attachDoc: Boolean
    get() = value
    set(v) { value = v }

/** Mở màn sửa ảnh từ 1 chip. Ảnh phải còn trong máy; KHÔNG sửa được lúc đang gửi. */
private fun beginEdit(
    chips: SnapshotStateList<AttachChip>,
    ctx: Context,
    haptic: HapticFeedback,
    editingChipDelegate: MutableState<Pair<AttachChip, File>?>,
    editShotDelegate: MutableState<File?>,
    toastDelegate: MutableState<String?>,
    c: AttachChip,
) {
    // Editing is refused while an editor is already open, while any chip is uploading, or when
    // ChipFlow.canEdit rejects the chip's state. Refusal returns without a message.
    val canEdit = ChipFlow.canEdit(
        editingChip = editingChipDelegate.value != null || editShotDelegate.value != null,
        anyUploading = chips.any { it.state == "uploading" },
        phase = c.state,
    )
    if (!canEdit) return
    val src = c.local
    // Only a chip that still has its local file can be edited. A missing or deleted file gives a
    // toast and stops.
    if (src == null || !src.exists()) {
        toastDelegate.value = "Không còn bản ảnh trong máy để sửa."
        return
    }
    // Giữ ảnh gốc an toàn trong cache riêng để chụp mới/lưu mới không ghi đè gốc.
    val dir = File(ctx.cacheDir, "shared").apply { mkdirs() }
    val priv = File(dir, "edit-${System.nanoTime()}.png")
    // The editor always works on a fresh nanoTime-named copy, so the chip's own local file is
    // untouched. A failed copy gives a toast and returns before the editor opens.
    runCatching { src.copyTo(priv, overwrite = true) }.onFailure {
        toastDelegate.value = "Không mở được ảnh để sửa."; return
    }
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // Setting the pair makes ChatScreen compose ImageEditorScreen for this chip and copy.
    editingChipDelegate.value = c to priv
}

/** Lưu ảnh ĐÃ SỬA: nạp lại qua cùng đường đính kèm, kèm thông tin chip cũ. */
private fun saveEditedChip(
    ctx: Context,
    scope: CoroutineScope,
    consentGate: ConsentGate,
    mockMode: Boolean,
    chips: SnapshotStateList<AttachChip>,
    highlightChipDelegate: MutableState<Long?>,
    uploadingDelegate: MutableState<Boolean>,
    inputDelegate: MutableState<String>,
    session: AGSSession?,
    target: ConvTarget?,
    conversation: AGSConversation?,
    toastDelegate: MutableState<String?>,
    composerFocusedDelegate: MutableState<Boolean>,
    focusSignalDelegate: MutableState<Int>,
    c: AttachChip,
    edited: File,
) {
    // A chip with no uploaded path has no line in the input to replace, so saving its edit does
    // nothing.
    val oldPath = c.path ?: return
    // The edited name comes from ChipFlow.editedName with the png extension, because the editor's
    // output is a PNG copy.
    val name = ChipFlow.editedName(c.name, true, "png")
    // The edit goes through the normal attach path. ChipEdit makes attachUris replace the old
    // upload line with the new path, remove the old chip and delete its host upload after the new
    // upload succeeds.
    attachUris(
        ctx,
        scope,
        consentGate,
        mockMode,
        chips,
        highlightChipDelegate,
        uploadingDelegate,
        inputDelegate,
        session,
        target,
        conversation,
        toastDelegate,
        composerFocusedDelegate,
        focusSignalDelegate,
        listOf(Uri.fromFile(edited)),
        ChipEdit(c, oldPath, name, edited),
    )
}

/**
 * Mở sheet đính kèm. Cần đồng ý chia sẻ dữ liệu trước; sheet CHỈ hiện khi màn đang
 * Live, Mock luôn cho qua.
 */
private fun openAttach(
    mockMode: Boolean,
    haptic: HapticFeedback,
    showAttachDelegate: MutableState<Boolean>,
    consentGate: ConsentGate,
    stDelegate: State<ConvStream.State>,
) {
    // needConsent returns true while consent is pending. The retry then opens the sheet directly,
    // without the Live check below.
    if (needConsent(consentGate, "Chưa đính kèm: bạn chưa đồng ý chia sẻ dữ liệu với AI.") {
            showAttachDelegate.value = true
        }
    ) return
    // Without mock mode or the Live state the call does nothing: no sheet and no message.
    if (mockMode || stDelegate.value == ConvStream.State.Live) {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        showAttachDelegate.value = true
    }
}

/** Bật/tắt HD và lưu vào [AttachPrefs]. */
private fun toggleHd(
    ctx: android.content.Context,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    attachHdDelegate: MutableState<Boolean>,
) {
    attachHdDelegate.attachHd = !attachHdDelegate.attachHd
    AttachPrefs.setHd(ctx, attachHdDelegate.attachHd)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
}

/**
 * Nhận item thả vào cửa chat: file → luồng đính kèm (chỉ khi màn đang Live, Mock luôn
 * cho qua); chữ → nối vào ô soạn + đẩy draft ngay.
 */
private fun receiveDrop(
    mockMode: Boolean,
    stDelegate: State<ConvStream.State>,
    ctx: Context,
    scope: CoroutineScope,
    consentGate: ConsentGate,
    chips: SnapshotStateList<AttachChip>,
    highlightChipDelegate: MutableState<Long?>,
    uploadingDelegate: MutableState<Boolean>,
    inputDelegate: MutableState<String>,
    session: AGSSession?,
    target: ConvTarget?,
    conversation: AGSConversation?,
    toastDelegate: MutableState<String?>,
    composerFocusedDelegate: MutableState<Boolean>,
    focusSignalDelegate: MutableState<Int>,
    draft: ComposerDraft,
    items: List<ChatDrop.Item>,
) {
    if (items.isEmpty()) return
    val uris = items.mapNotNull { (it as? ChatDrop.Item.File)?.uri }
    if (uris.isNotEmpty()) {
        if (!mockMode && stDelegate.value != ConvStream.State.Live) {
            toastDelegate.value = "Chưa nối xong cuộc chat — thử thả lại sau giây lát"
        } else {
            attachUris(ctx, scope, consentGate, mockMode, chips,
                highlightChipDelegate, uploadingDelegate,
                inputDelegate, session, target, conversation,
                toastDelegate, composerFocusedDelegate,
                focusSignalDelegate, uris)
        }
    }
    val txt = items.mapNotNull { (it as? ChatDrop.Item.Text)?.text }
    for (t in txt) {
        inputDelegate.value = ChatDrop.mergeText(inputDelegate.value, t)
        // Đẩy draft ngay.
        draft.schedulePut(inputDelegate.value)
        composerFocusedDelegate.value = true
        focusSignalDelegate.value += 1 // xin focus lại ô soạn
    }
}

private var MutableState<Boolean>.showMemTree: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showSizer: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Float>.sizerFont: Float
    get() = value
    set(v) { value = v }

private var MutableState<Job?>.sizerPush: Job?
    get() = value
    set(v) { value = v }

/**
 * Đổi cỡ chữ điện thoại (kẹp 8–28sp), lưu lại và áp vào view đang mở; với Gotmux còn
 * tính lại lưới và đẩy resize. [pendingGotmuxFontSp] giữ cỡ chữ mới nhất cho Gotmux.
 */
private fun applySharedPhoneFont(
    ctx: Context,
    pendingGotmuxFontSp: FloatArray,
    mockMode: Boolean,
    sizerFontDelegate: MutableState<Float>,
    gominalViewDelegate: MutableState<GominalLongCanvasView?>,
    gotmuxViewDelegate: MutableState<GotmuxGridView?>,
    forceTermMode: String,
    debugGotmuxDemo: Boolean,
    stream: ConvStream,
    phimAnDelegate: MutableState<Boolean>,
    gomLoiDelegate: MutableState<Boolean>,
    displayMode: ConvStream.DisplayMode,
    nextSp: Float,
) {
    // The size is clamped before it is stored anywhere. For example, a request of 30 is saved and
    // applied as 28, and 5 becomes 8.
    val clamped = nextSp.coerceIn(8f, 28f)
    sizerFontDelegate.sizerFont = clamped
    ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
        .edit().putFloat("ags.native.phoneFontSize", clamped).apply()
    // The gominal canvas only changes its font. Only the gotmux grid also recomputes and pushes a
    // grid size.
    gominalViewDelegate.value?.setFontSp(clamped)
    gotmuxViewDelegate.value?.apply {
        setFontSp(clamped)
        // Stored as pending so the next resize_ok from the server sets the grid's font to this
        // value rather than to the saved preference.
        pendingGotmuxFontSp[0] = clamped
        // The grid size is computed only outside mock mode and after the view has a measured width
        // and height.
        if (!mockMode && width > 0 && height > 0) {
            val (ucw, uch) = userCellMetrics(clamped)
            // Columns come from the view width, the cell width for the clamped font and the view's
            // horizontal padding, with 30 passed as the last argument.
            val cols = GotmuxGlyph.colsThatFit(
                width.toFloat(), ucw, hPadPx(), 30,
            )
            val caoPx = caoXin(
                ctx,
                forceTermMode,
                debugGotmuxDemo,
                stream,
                phimAnDelegate,
                gomLoiDelegate,
                gominalViewDelegate,
                this,
            )
            // Rows are the caoXin height divided by the cell height, truncated, and never fewer
            // than 8. For example, 1600 px over 40 px cells gives 40 rows, and 200 px gives 5,
            // raised to 8.
            val rows = (caoPx / uch).toInt().coerceAtLeast(8)
            pushResize(mockMode, stream, displayMode, cols, rows)
        }
    }
}

/**
 * Lưới (cột, hàng) điện thoại dùng khi claim: Gotmux tính từ view (null khi view chưa
 * có kích thước), chế độ khác lấy từ terminal host.
 */
private fun phoneGridForClaim(
    displayMode: ConvStream.DisplayMode,
    ctx: Context,
    gotmuxViewDelegate: MutableState<GotmuxGridView?>,
    sizerFontDelegate: MutableState<Float>,
    forceTermMode: String,
    debugGotmuxDemo: Boolean,
    stream: ConvStream,
    phimAnDelegate: MutableState<Boolean>,
    gomLoiDelegate: MutableState<Boolean>,
    gominalViewDelegate: MutableState<GominalLongCanvasView?>,
    termHostDelegate: MutableState<AgsTerminalHost?>,
): Pair<Int, Int>? {
    // The grid path needs both the Gotmux display mode and a bound grid view. In any other case
    // the terminal host's mobile grid is used.
    val g = gotmuxViewDelegate.value
    if (displayMode == ConvStream.DisplayMode.Gotmux && g != null) {
        // A grid that is not laid out yet gives null, so onSave sends no claim.
        if (g.width <= 0 || g.height <= 0) return null
        // Reads the saved font, falling back to the sizer's current value when nothing is saved.
        // Saving runs applySharedPhoneFont first, so the claim uses the size just chosen.
        val sizerSp = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
            .getFloat("ags.native.phoneFontSize", sizerFontDelegate.sizerFont)
        val (ucw, uch) = g.userCellMetrics(sizerSp)
        return PhoneGrid.desired(
            g.usableWidth().toDouble(),
            caoXin(
                ctx, forceTermMode, debugGotmuxDemo, stream, phimAnDelegate,
                gomLoiDelegate, gominalViewDelegate, g,
            ).toDouble(),
            g.bottomChromePx().toDouble(),
            ucw.toDouble(),
            uch.toDouble(),
            30,
        )
    }
    // The terminal host's grid is raised to at least TermGridMath.MIN_COLUMNS columns and 10 rows.
    // With no host bound the result is null.
    return termHostDelegate.value?.mobileGrid()
        ?.let { (c, r) -> c.coerceAtLeast(TermGridMath.MIN_COLUMNS) to r.coerceAtLeast(10) }
}

private var MutableState<Job?>.unpinJob: Job?
    get() = value
    set(v) { value = v }

/** Chụp nguyên cửa sổ thành PNG lưu MediaStore (Pictures/AGS) + đề xuất đính kèm. */
private fun captureScreen(
    ctx: Context,
    boxScope: BoxScope,
    lastShotSuggestMs: AtomicLong,
    suggests: SnapshotStateList<Suggest>,
    toastState: MutableState<String?>,
) {
    // Only works when ctx is an Activity with a window. Otherwise it returns without a message.
    val activity = ctx as? Activity ?: return
    val root = activity.window?.decorView ?: return
    runCatching {
        // The bitmap matches the decor view's current size. A zero size makes createBitmap throw,
        // and runCatching turns that into the failure toast.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val stamp = System.currentTimeMillis()
        val name = "chup-man-hinh-$stamp.png"
        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/AGS")
        }
        // The !! operators turn a refused insert or a missing output stream into an exception,
        // which reaches the same failure toast.
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
        ctx.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        showToast(toastState, "Đã lưu ảnh chụp màn hình")
        // The shot is suggested only when file suggestions are on and FileSuggestLogic does not
        // see it as a duplicate of the last suggested timestamp.
        if (FileSuggestPrefs.on(ctx) && !FileSuggestLogic.isDuplicate(name, stamp, lastShotSuggestMs.get())) {
            lastShotSuggestMs.set(stamp) // ghi mốc để khỏi đề xuất trùng
            // The thumbnail's longer side is scaled to 220 px. For example, 1080×2400 gives a
            // scale of about 0.0917 and a 99×220 thumbnail. Each side is at least 1 px.
            val scale = 220f / max(bmp.width, bmp.height)
            suggests.add(Suggest(System.nanoTime(), uri, Bitmap.createScaledBitmap(
                bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true)))
        }
    }.onFailure { showToast(toastState, "Không chụp được màn hình") }
}

/** Dán văn bản từ clipboard điện thoại qua stream. */
private fun pastePhone(
    ctx: Context,
    stream: ConvStream,
    consentGate: ConsentGate,
): Unit = needConsent(consentGate, "Chưa dán: bạn chưa đồng ý chia sẻ dữ liệu với AI.") { pastePhone(
    ctx, stream, consentGate) }.let { blocked ->
    if (blocked) return@let
    // Only the first clip item is used, coerced to text. One trailing line break is removed, so
    // "abc\r\n" and "abc\n" both send "abc", while "a\n\n" sends "a\n".
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val text = clipboard.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString()?.let { t ->
        when {
            t.endsWith("\r\n") -> t.dropLast(2)
            t.endsWith("\n") -> t.dropLast(1)
            else -> t
        }
    }
    // A null or empty clip sends nothing. The retry lambda runs the whole function again after
    // consent, so the clipboard is read at that later moment.
    if (!text.isNullOrEmpty()) stream.sendPaste(text)
}

/**
 * Sends the trimmed composer text. An empty text or a running upload stops it early. The consent
 * retry reruns doSend itself, so after agreement the input, Live state and ask wrapper are read
 * again rather than captured.
 */
private fun doSend(
    draft: ComposerDraft,
    target: ConvTarget,
    mockMode: Boolean,
    stream: ConvStream,
    haptic: HapticFeedback,
    focusMgr: FocusManager,
    ctx: Context,
    useGominal: Boolean,
    sosRecorder: SosRecorder,
    sosDev: String,
    sosConv: String,
    chips: SnapshotStateList<AttachChip>,
    inputState: MutableState<String>,
    uploadingState: MutableState<Boolean>,
    consentGate: ConsentGate,
    termHostState: MutableState<AgsTerminalHost?>,
    toastState: MutableState<String?>,
    stState: State<ConvStream.State>,
    askOnState: MutableState<Boolean>,
    askUIState: MutableState<HostClient.AskUI?>,
    composerFocusedState: MutableState<Boolean>,
    followBottomState: MutableState<Boolean>,
    gotmuxViewState: MutableState<GotmuxGridView?>,
    gominalViewState: MutableState<GominalLongCanvasView?>,
) : Unit = inputOf(inputState).trim().let { t ->
    if (t.isEmpty() || uploadingOf(uploadingState)) return@let
    // In debug builds "/test" is checked before the consent gate, so it never needs consent and
    // never reaches the stream.
    if (BuildConfig.DEBUG && t == "/test") {
        // In debug builds "/test" clears the input and draft and triggers a fake host update. It
        // is handled before the consent check.
        setInput(inputState, "")
        draft.deleteAfterSend()
        HostUpdateCenter.fakeUpdate(target) // test luồng UPDATE
        return@let
    }
    if (needConsent(consentGate, "Chưa gửi: bạn chưa đồng ý chia sẻ dữ liệu với AI.") {
            doSend(
                draft,
                target,
                mockMode,
                stream,
                haptic,
                focusMgr,
                ctx,
                useGominal,
                sosRecorder,
                sosDev,
                sosConv,
                chips,
                inputState,
                uploadingState,
                consentGate,
                termHostState,
                toastState,
                stState,
                askOnState,
                askUIState,
                composerFocusedState,
                followBottomState,
                gotmuxViewState,
                gominalViewState,
            )
        }) return@let
    // In mock mode the prompt is echoed to the terminal host, prefixed with "> ", and the draft is
    // deleted. The Live check is skipped.
    if (mockMode) {
        readTermHost(termHostState)?.writeOutput("\r\n> $t\r\n".toByteArray(), false)
        draft.deleteAfterSend()
        showToast(toastState, "Mock: đã gửi")
    } else {
        // A real send outside the Live state returns before touching the draft or the input, so
        // the typed text stays for a later try.
        if (stateOf(stState) != ConvStream.State.Live) return@let
        draft.deleteAfterSend()
        // Khi ASK bật, vỏ ASK gắn lên chính dòng gửi.
        val askUI = askUIOf(askUIState)
        // The ask wrapper applies only when ask is on and a wrapper has loaded. If wrap returns
        // null, the plain text is sent.
        val out = if (askOnOf(askOnState) && askUI != null) askUI.wrap(t) ?: t else t
        stream.sendPrompt(out)
    }
    // After a send, mock or real, the device gives haptic feedback and focus leaves the composer
    // before the follow-bottom preference is applied.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    setComposerFocused(composerFocusedState, false); focusMgr.clearFocus()
    // Gửi lệnh = bật lại theo đuôi cho mọi lớp (nếu cài đặt cho phép).
    if (AppPrefs.followBottomOnSend(ctx)) {
        // The follow flag and the grid and terminal host follow are turned on. The gominal canvas
        // is scrolled to the bottom only when it is the active surface.
        setFollow(ctx, followBottomState, true)
        readGotmuxView(gotmuxViewState)?.setFollowBottom(true)
        readTermHost(termHostState)?.setFollowBottom(true)
        if (useGominal) { readGominalView(gominalViewState)?.veDay() }
    }
    // The recorder sees the trimmed text before the input is cleared. The chips list is emptied
    // together with the input.
    sosRecorder.beforeSend(t, sosDev, sosConv)
    setInput(inputState, ""); chips.clear()
}

fun gearChangedValue(gearChangedState: State<Int>): Int {
    return gearChangedState.value
}

/** Nhảy tới prompt kế trước/sau (Gominal hoặc Gotmux); ở mock chỉ hiện tin. */
private fun nhayPrompt(
    useGominal: Boolean,
    mockMode: Boolean,
    stream: ConvStream,
    gominalViewState: MutableState<GominalLongCanvasView?>,
    nhayChipTextState: MutableState<String?>,
    gotmuxViewState: MutableState<GotmuxGridView?>,
    id: String,
) {
    // Only the id "sau" means forward; any other id jumps backward. tu is the view's absolute top
    // as given by dinhAbs, or 0 when no view is bound.
    val sau = id == "sau"
    val kq = if (sau) "Không còn prompt sau đó" else "Không còn prompt trước đó"
    if (useGominal) {
        val tu = readGominalView(gominalViewState)?.dinhAbs() ?: 0
        // Gominal receives the raw id text, while the grid receives the direction as a boolean. In
        // mock mode no request is sent and the "no more" pill shows straight away.
        if (!mockMode) stream.sendGominalNhay(id, tu)
        else writeNhayChipText(nhayChipTextState, kq)
    } else {
        val tu = readGotmuxView(gotmuxViewState)?.dinhAbs() ?: 0
        if (!mockMode) stream.sendGotmuxNhay(sau, tu)
        else writeNhayChipText(nhayChipTextState, kq)
    }
}

/**
 * Xử lý nút trong menu prompt: cuộn trang, nhảy prompt, đổi kiểu cuộn, ghim/bỏ ghim, mở cấu hình.
 * `cuon` = đổi kiểu cuộn cục bộ, lưu theo id cuộc thoại và báo cho host.
 */
private fun gominalMenuClick(
    useGominal: Boolean,
    gominalCung: Boolean,
    ctx: Context,
    conversation: AGSConversation,
    mockMode: Boolean,
    stream: ConvStream,
    gominalViewState: MutableState<GominalLongCanvasView?>,
    gominalNutDongState: MutableState<Int>,
    followBottomState: MutableState<Boolean>,
    gotmuxViewState: MutableState<GotmuxGridView?>,
    nhayChipTextState: MutableState<String?>,
    gominalCuonOverrideState: MutableState<String?>,
    showGominalMenuState: MutableState<Boolean>,
    showGominalCfgState: MutableState<Boolean>,
    id: String,
) {
    // Ids that match no branch are ignored.
    when (id) {
        "len", "xuong" -> {
            // "len" pages up and "xuong" pages down, in every mode.
            val len = id == "len"
            if (useGominal) {
                val g = readGominalView(gominalViewState)
                // The host wheel path is used only with a bound canvas whose controller.k.cuonGoc
                // is false and a button count above 0. Otherwise the canvas pages locally, or
                // nothing happens when no canvas is bound.
                if (g != null && !g.controller.k.cuonGoc && readGominalNutDong(gominalNutDongState) > 0) {
                    // Đang theo đuôi mà cuộn lên → tắt follow ngay.
                    if (len && followBottomOf(followBottomState)) {
                        g.setFollowBottom(false)
                        setFollow(ctx, followBottomState, false)
                    }
                    val huong = if (len) "PPage" else "NPage"
                    // Số nút động được chia thành từng lượt bánh xe gửi sang host.
                    for (nut in GominalCfg.chiaNut(readGominalNutDong(gominalNutDongState))) {
                        // GominalCfg.chiaNut splits the button count into separate wheel steps,
                        // and each step is one message to the host. Nothing is sent in mock mode.
                        if (!mockMode) stream.sendGominalBanhXe(huong, nut)
                    }
                } else {
                    g?.cuonTrang(len)
                }
            } else {
                val view = readGotmuxView(gotmuxViewState)
                // Grid mode pages locally in both directions, with no host message.
                if (len) view?.scrollPageUp() else view?.pageDown()
            }
        }
        "truoc", "sau" -> nhayPrompt(
            useGominal,
            mockMode,
            stream,
            gominalViewState,
            nhayChipTextState,
            gotmuxViewState,
            id
        )
        "cuon" -> {
            // Đổi kiểu cuộn cục bộ, lưu theo id cuộc thoại, báo host.
            val nhan = if (gominalCung) "mem" else "cung"
            // The toggle is taken from the current gominalCung: true stores "mem", false stores
            // "cung". It is written as both the in-session override and a per-conversation
            // preference, so the next composition reads the new style at once.
            writeGominalCuonOverride(gominalCuonOverrideState, nhan)
            ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).edit()
                .putString(GominalCfg.cuonKey(conversation.id.toString()), nhan).apply()
            // The host is told the new style only outside mock mode.
            if (!mockMode) stream.sendGominalCo(nhan)
        }
        "ghim" -> if (!mockMode) stream.sendGominalGhim("ghim", false)
        "boghim" -> if (!mockMode) stream.sendGominalGhim("bo", false)
        "cauhinh" -> {
            // Closes the menu before opening the config sheet, so the two never show together.
            writeShowGominalMenu(showGominalMenuState, false); writeShowGominalCfg(showGominalCfgState, true)
        } // mở dãn cấu hình cuộn (cục bộ)
    }
}

/** Lưu số nút động (kẹp 0..200) vào prefs, chỉ cục bộ, không báo host. */
private fun saveNutDong(ctx: Context, gominalNutDongState: MutableState<Int>, next: Int) {
    // The count is clamped to 0 to 200. For example, 250 is stored as 200 and -3 as 0. A value of
    // 0 sends the menu's page buttons down the local paging branch.
    val v = next.coerceIn(0, 200)
    writeGominalNutDong(gominalNutDongState, v)
    ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).edit().putInt("gominal:cfg.nutDong", v).apply()
}

/**
 * Đổi cỡ chữ từ thanh chỉnh: áp cục bộ ngay, huỷ lần đẩy kích thước trước và đẩy lần mới lên host.
 */
private fun sizerFontChanged(
    displayMode: ConvStream.DisplayMode,
    gView: GotmuxGridView?,
    pendingGotmuxFontSp: FloatArray,
    scope: CoroutineScope,
    host: AgsTerminalHost?,
    sizerFontState: MutableState<Float>,
    sizerPushState: MutableState<Job?>,
    ctx: Context,
    forceTermMode: String,
    debugGotmuxDemo: Boolean,
    stream: ConvStream,
    phimAnState: MutableState<Boolean>,
    gomLoiState: MutableState<Boolean>,
    gominalViewState: MutableState<GominalLongCanvasView?>,
    mockMode: Boolean,
    v: Float,
) {
    // Runs on every slider move. The sizer value updates at once, while the size push is limited
    // to the latest job because the previous one is cancelled before a new one is launched.
    sizerFontState.sizerFont = v
    if (displayMode == ConvStream.DisplayMode.Gotmux && gView != null) {
        // The pending font is stored so the resize ack sets the grid to the slider's value rather
        // than the saved preference.
        pendingGotmuxFontSp[0] = v
        sizerPushJob(sizerPushState)?.cancel()
        setSizerPushJob(sizerPushState, scope.launch {
            // Cột × hàng tính theo cỡ chữ mới và khung hiện tại, gửi sau khi thanh chỉnh đứng yên.
            resizeGotmuxGrid(ctx, v, gView, forceTermMode, debugGotmuxDemo, stream, phimAnState, gomLoiState, gominalViewState, mockMode, displayMode)
        })
    } else {
        // Outside gotmux the terminal host changes its font immediately, and the job pushes its
        // virtual size to the host when not mocked and the host reports a size.
        host?.setFontSp(v)
        sizerPushJob(sizerPushState)?.cancel()
        setSizerPushJob(sizerPushState, scope.launch {
            if (!mockMode) {
                host?.virtualTerminalSize?.let { (cols, rows) ->
                    stream.pushSize(W = cols, O = cols, P = 0, H = rows, liveNew = false)
                }
            }
        })
    }
}

// Full-screen prompt composer: a header row with a collapse button, the title and a
// send button, followed by the prompt editor field.
@Composable
private fun ChatPromptBar(
  draft: ComposerDraft, promptFont: Float, mockMode: Boolean, target: ConvTarget,
  consentGate: ConsentGate, st: State<ConvStream.State>, stream: ConvStream,
  askOn: androidx.compose.runtime.MutableState<Boolean>, askUI: androidx.compose.runtime.MutableState<HostClient.AskUI?>,
  haptic: HapticFeedback, focusMgr: FocusManager, ctx: Context, useGominal: Boolean,
  sosRecorder: SosRecorder, sosDev: String, sosConv: String,
  composing: MutableState<Boolean>, input: MutableState<String>, uploading: MutableState<Boolean>,
  chips: SnapshotStateList<AttachChip>, termHost: MutableState<AgsTerminalHost?>, toast: MutableState<String?>,
  composerFocused: MutableState<Boolean>, followBottom: MutableState<Boolean>,
  gotmuxView: MutableState<GotmuxGridView?>, gominalView: MutableState<GominalLongCanvasView?>,
) {
  // The focus requester belongs to this composition, so the bar asks for focus again each time it
  // is opened.
  val composeFocus = remember { FocusRequester() }
  // Focus the editor once the prompt bar is composed.
  LaunchedEffect(Unit) {
    // Focus is requested once when the bar enters composition, which brings up the keyboard on the
    // full editor.
    composeFocus.requestFocus()
  }
  Column(
    modifier = Modifier.fillMaxSize().background(Color(0xFF0F1217)).statusBarsPadding().imePadding().navigationBarsPadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // Collapse: an icon-only control matching send's size.
      Box(
        modifier = Modifier.size(44.dp).clickable {
          // Collapse instead of closing the composer.
          composing.value = false
        },
        contentAlignment = Alignment.Center,
      ) {
        // Tapping collapse keeps the text, because input is shared with the inline composer.
        PromptSvg("prompt-collapse.svg", 20.dp, Color.White, "Thu về ô nhỏ")
      }
      Text("Soạn prompt", modifier = Modifier.weight(1f), color = Color.White,
        fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
      // Send: one tap closes the composer and sends the typed text.
      val sendOk = input.value.isNotBlank() && !uploading.value && (mockMode || st.value == ConvStream.State.Live)
      // Clickable only when enabled, so a blocked send is a no-op.
      val gate = consentGate
      // The send path is the same doSend as the inline composer, so consent, the Live check and
      // the ask wrapper apply here too. The bar closes before the send runs.
      Box(
        modifier = Modifier.size(44.dp)
          .clickable(enabled = sendOk) {
            composing.value = false
            doSend(draft, target, mockMode, stream, haptic, focusMgr, ctx,
              useGominal, sosRecorder, sosDev, sosConv, chips, input, uploading,
              gate, termHost, toast, st, askOn, askUI, composerFocused, followBottom, gotmuxView, gominalView)
          },
        contentAlignment = Alignment.Center,
      ) {
        // Keep the disabled state visibly secondary so the icon never disappears
        // into the toolbar.
        PromptSvg("prompt-send.svg", 18.dp, if (sendOk) Color(0xFF34C759) else Color.White.copy(alpha = 0.35f), "Gửi")
      }
    }
    // The editor fills the remaining height.
    FullComposerEditorField(
      input.value, { input.value = it }, promptFont, composeFocus,
      modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp),
    )
  }
}

// Overlay content that wires the gominal terminal callbacks, keyboard focus, consent checks,
// haptics and link opening. setFollow and needConsent are declared elsewhere in ChatScreen.
@Composable
private fun BoxScope.chatScreenOverlay(
    gominalCung: Boolean,
    mockMode: Boolean,
    stream: ConvStream,
    haptic: HapticFeedback,
    ctx: Context,
    consentGate: ConsentGate,
    focusMgr: FocusManager,
    scope: CoroutineScope,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    debugD11bShot: String?,
    debugD12Shot: String?,
    useGominal: Boolean,
    followBottom: MutableState<Boolean>,
    gominalView: MutableState<GominalLongCanvasView?>,
    gotmuxView: MutableState<GotmuxGridView?>,
    termHost: MutableState<AgsTerminalHost?>,
    composerFocused: MutableState<Boolean>,
    showViewer: MutableState<Boolean>
) {
    // Read once per composition and passed to the canvas, which recomposes when following changes.
    val followValue = followBottom.value

    // The canvas reports its instance here, so menu actions, the alt flag and follow changes can
    // reach it through gominalView.
    val onGominalViewChanged: (GominalLongCanvasView) -> Unit = { v ->
        gominalView.value = v
    }

    // Frame and wheel requests from the canvas reach the host only outside mock mode.
    val onKhung: (String, Int) -> Unit = { the, truoc ->
        if (!mockMode) {
            stream.sendGominalKhung(the, truoc)
        }
    }

    val onBanhXe: (String, Int) -> Unit = { huong, n ->
        if (!mockMode) {
            stream.sendGominalBanhXe(huong, n)
        }
    }

    val onPage: (String) -> Unit = { huong ->
        if (!mockMode) {
            // PPage sends ESC [ 5 ~ and any other direction sends ESC [ 6 ~, the usual xterm Page
            // Up and Page Down key sequences.
            val bytes = (if (huong == "PPage") "\u001b[5~" else "\u001b[6~").toByteArray(Charsets.UTF_8)
            stream.sendKeys(bytes)
        }
    }

    // Fires when the user scrolls up in the canvas. It gives haptic feedback and turns following
    // off only if it was on, so repeated scrolls are silent.
    val onTextHandleMove: () -> Unit = {
        if (followBottom.value) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            setFollow(ctx, followBottom, false)
        }
    }

    // Reaching the bottom turns following on for the flag, the grid and the terminal host. The
    // canvas handles its own state.
    val onFollow: () -> Unit = {
        setFollow(ctx, followBottom, true)
        gotmuxView.value?.setFollowBottom(true)
        termHost.value?.setFollowBottom(true)
    }

    // Typed bytes are sent only outside mock mode. If consent is pending, sendTyped is kept as the
    // retry; otherwise the bytes go straight to the stream.
    val onBytes: (ByteArray) -> Unit = { bytes ->
        AgsLog.d("gominal typed " + bytes.size + "B")
        if (!mockMode) {
            val sendTyped: () -> Unit = {
                stream.sendKeys(bytes)
            }
            val blocked = needConsent(
                consentGate,
                "Ch\u01b0a g\u00f5 th\u1eb3ng: b\u1ea1n ch\u01b0a \u0111\u1ed3ng \u00fd chia s\u1ebb d\u1eef li\u1ec7u v\u1edbi AI.",
                sendTyped
            )
            if (!blocked) {
                stream.sendKeys(bytes)
            }
        }
    }

    // Focus moves from the composer to the canvas. When consent is pending, the same focus action
    // is kept as the retry.
    val onKeyboard: () -> Unit = {
        val focusAction: () -> Unit = {
            composerFocused.value = false
            focusMgr.clearFocus()
            gominalView.value?.requestTerminalFocus()
        }
        if (!needConsent(
                consentGate,
                "Ch\u01b0a m\u1edf b\u00e0n ph\u00edm: b\u1ea1n ch\u01b0a \u0111\u1ed3ng \u00fd chia s\u1ebb d\u1eef li\u1ec7u v\u1edbi AI.",
                focusAction
            )
        ) {
            focusAction()
        }
    }

    val onLinkOpen: (String) -> Unit = { url ->
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is needed when ctx is not an Activity. runCatching drops
            // failures such as a URL that no app handles.
            ctx.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // The viewer title is the part of the path after the last '/'. A path ending in '/' leaves
    // that part empty, so the full path is shown instead.
    val onGomOverlay: (String, String) -> Unit = { path, s ->
        val fileName = path.substringAfterLast('/')
        val ten = if (fileName.isEmpty()) path else fileName.toString()
        AppToast.show("\u0110ang m\u1edf " + ten + "\u2026")
        scope.launch {
            openGomOverlayViewer(ten, ctx, session, target, path, conversation, s, showViewer)
        }
    }

    // The d11b shot extra wins. Otherwise the d12 shots "badge", "menu" and "cfg" ask for the
    // "bottom" debug shot, and anything else means none.
    val debugShot: String? = debugD11bShot
        ?: if (debugD12Shot in setOf("badge", "menu", "cfg")) "bottom" else null

    // When gominal is off the view keeps its size but is placed off-screen.
    val layoutModifier = Modifier.fillMaxSize().layout { measurable, constraints ->
        val p = measurable.measure(constraints)
        layout(p.width, p.height) {
            // When gominal is off, the canvas is placed two widths to the right, outside the
            // visible area, so it stays composed and keeps its instance.
            p.place(if (useGominal) 0 else p.width * 2, 0)
        }
    }

    GominalDaiView(gominalCung, followValue, onGominalViewChanged, onKhung, onBanhXe, onPhim = onPage, onUserScrolledUp = onTextHandleMove,
        onReachedBottom = onFollow, onTypedBytes = onBytes, onRequestFocus = onKeyboard, onOpenUrl = onLinkOpen, onOpenPath = onGomOverlay,
        debugShot = debugShot, modifier = layoutModifier)
}

// Wires the gotmux grid view's callbacks and, in debug demo mode, loads a canned scene into it.
private fun BoxScope.bindGotmuxView(
    debugGotmuxDemo: Boolean,
    ctx: Context,
    gotmuxViewState: MutableState<GotmuxGridView?>,
    scope: CoroutineScope,
    session: AGSSession,
    target: ConvTarget,
    conversation: AGSConversation,
    showViewer: MutableState<Boolean>,
    mockMode: Boolean,
    stream: ConvStream,
    consentGate: ConsentGate,
    focusMgr: FocusManager,
    composerFocused: MutableState<Boolean>,
    histRequesting: MutableState<Boolean>,
    histFromPending: MutableState<Int?>,
    lastSnapHist: MutableState<Int>,
    debugD12Shot: String?,
    gotData: MutableState<Boolean>,
    v: GotmuxGridView,
) {
    // The view is published first, so the callbacks set below and the stream callbacks that read
    // gotmuxView reach this instance.
    gotmuxViewState.value = v
    v.onOpenUrl = { url -> openUrl(this, ctx, url) }
    v.onOpenPath = { path, line ->
        openPath(scope, ctx, session, target, conversation, showViewer, path, line)
    }
    // Typed bytes follow the same consent rule as the gominal canvas: when blocked, the retry
    // sends them after agreement; when not blocked, they go out at once. Mock mode only logs.
    v.onTypedBytes = { bytes ->
        AgsLog.d("gotmux typed " + bytes.size + "B")
        if (!mockMode) {
            val blocked = needConsent(
                consentGate,
                "Ch\u01b0a g\u00f5 th\u1eb3ng: b\u1ea1n ch\u01b0a \u0111\u1ed3ng \u00fd chia s\u1ebb d\u1eef li\u1ec7u v\u1edbi AI.",
            ) {
                stream.sendKeys(bytes)
            }
            if (!blocked) {
                stream.sendKeys(bytes)
            }
        }
    }
    // When consent is pending, the retry focuses the grid later. Otherwise focus moves from the
    // composer to the grid now.
    v.onRequestFocus = onRequestFocus@{
        if (needConsent(
                consentGate,
                "Ch\u01b0a m\u1edf b\u00e0n ph\u00edm: b\u1ea1n ch\u01b0a \u0111\u1ed3ng \u00fd chia s\u1ebb d\u1eef li\u1ec7u v\u1edbi AI.",
            ) {
                focusComposerAndTerminal(focusMgr, v, composerFocused)
            }
        ) {
            return@onRequestFocus
        }
        composerFocused.value = false
        focusMgr.clearFocus()
        v.requestTerminalFocus()
    }
    // Grid history requests go to the host unchanged, and only outside mock mode.
    v.onRequestHistory = { from, n, abs ->
        if (!mockMode) {
            stream.requestHistory(from, n, abs)
        }
    }
    v.onHistoryNearTop = {
        historyNearTop(v, mockMode, stream, histRequesting, histFromPending, lastSnapHist)
    }
    // The tag marks a view that already holds the demo scene, so later bindings of the same view
    // do not reload it.
    if (debugGotmuxDemo && v.tag != "gotmux-demo") {
        v.tag = "gotmux-demo"
        // Mode 0 is Context.MODE_PRIVATE, the same preferences file the other font reads use. The
        // demo holds the font so later snapshots do not change it.
        val prefsFont = ctx.getSharedPreferences("ags.native", 0).getFloat("ags.native.phoneFontSize", 13.0f)
        v.holdFont = true
        v.setFontSp(prefsFont)
        val sceneExtra = (ctx as? Activity)?.intent
            ?.getStringExtra("ags.debug.gotmuxDemoScene")
            ?.lowercase()
        // The scene comes from the lowercased intent extra. When the extra is empty, the
        // "nhaychip" d12 shot picks "d11a_lech", and anything else leaves the default scene.
        val demoScene = sceneExtra.orEmpty().ifEmpty {
            if (debugD12Shot == "nhaychip") "d11a_lech" else ""
        }
        // Column counts per scene: d7 is 38, rong is 140, d11a_30 is 30, and every other scene
        // uses 46.
        val cols = when (demoScene) {
            "d7" -> 38
            "rong" -> 140
            "d11a_30" -> 30
            else -> 46
        }
        // d11a_30 also forces a 20.5 sp font on top of the saved one.
        if (demoScene == "d11a_30") {
            v.holdFont = true
            v.setFontSp(20.5f)
        }
        // Blank scenes get no padding rows and no history seed.
        val blankScene = demoScene == "blank" || demoScene == "d7" ||
            demoScene == "d11a_lech" || demoScene == "d11a_30"
        // Fixed demo rows for each scene; any other scene name falls back to the default list.
        val cells: List<List<GotmuxLogic.Cell>> = when (demoScene) {
            "d11a_lech" -> listOf(
                listOf(GotmuxLogic.Cell("\u256d\u2500 Gominal l\u1ec7ch ch\u1eef (g\u00f3i d\u1ef1ng tay) \u2500\u256e", r = 37, fg = "i14")),
                listOf(GotmuxLogic.Cell("T\u00ednh n\u0103ng m\u1edbi: ghim chat, \u0111\u1ebfm", r = 29)),
                listOf(GotmuxLogic.Cell("  l\u01b0\u1ee3t), nh\u1eafc th\u00f4ng minh. \u1ede \u2699 d\u1ef1 \u00e1n c\u00f3 th\u00eam", r = 43)),
                listOf(GotmuxLogic.Cell("A\u2699BC  \u2699\u2699A  \u276f l\u1ec7nh  \u23fa ok", r = 23, fg = "i11")),
                listOf(GotmuxLogic.Cell("\u273b ch\u1eef Vi\u1ec7t d\u1ef1ng s\u1eb5n \u0111\u1ee7 d\u1ea5u", r = 26, fg = "i10")),
                listOf(GotmuxLogic.Cell("d\u00f2ng ASCII \u0111\u1ed1i ch\u1ee9ng: hello world 0123", r = 38)),
                listOf(GotmuxLogic.Cell("0123456789012345678901234567890123456789012345", r = 46, fg = "i8")),
            )
            "c4" -> listOf(
                cellsOf("C4 snapshot sheet 0.4.154", fg = "i14", attrs = 1),
                cellsOf("dong do + bg", fg = "i9", bg = "i1"),
                cellsOf("chu xanh dam wordSelect", fg = "i10", attrs = 1),
                cellsOf("vang italic underline", fg = "i11", attrs = 260),
                cellsOf("magenta faint \u00b7 multi line", fg = "i13", attrs = 2),
                cellsOf("copy plain \u00b7 long-press day", fg = "i12"),
            )
            "d7" -> listOf(
                cellsOf("\u25cf \u0110\u00e3 t\u1ea3i l\u00ean, link chia s\u1ebb:", fg = "i15"),
                cellsOf("  https://drive.google.com/file/d/1AbC"),
                cellsOf("  dEfGhIjKlMnOpQrStUvWxYz0123456/view?"),
                cellsOf("  usp=sharing"),
                cellsOf(""),
                cellsOf("Xem t\u1ec7p b\u00e1o c\u00e1o t\u1ea1i:", fg = "i14"),
                cellsOf("  /Users/demo/docs/bao-cao.md:42", fg = "i11"),
                cellsOf("Xong r\u1ed3i nh\u00e9.", fg = "i10"),
            )
            "c5a" -> listOf(
                cellsOf("C5a URL trong chu"),
                cellsOf("xem https://ags.example/c5a ok."),
                cellsOf("(detector gach chan URL)"),
            )
            "c5b" -> listOf(
                cellsOf("C5b OSC8 + detector"),
                cellsOf("OSC8 https://ags.example/c5b end", "https://ags.example/osc8-bleed"),
                cellsOf("(detector thang OSC8 bleed)"),
            )
            "rong" -> listOf(
                cellsOf(
                    (1..14).joinToString("") { k ->
                        "%-10s".format("|cot%03d".format((k - 1) * 10 + 1))
                    },
                    fg = "i14",
                ),
                cellsOf(
                    "Dang tai \u23f5 \u2193 \u273b \u2713 ti\u1ebfng Vi\u1ec7t c\u00f3 d\u1ea5u \u6f22\u5b57 x  \u2014 cu\u1ed1i d\u00f2ng \u1edf c\u1ed9t 140 \u21d2 " +
                        "=".repeat(64) + "|140",
                    fg = "i11",
                ),
                listOf(GotmuxLogic.Cell("\u0110ang t\u1ea3i \u23f5 \u2193 \u273b \u2713 \u00e9", r = 24, fg = "i10")),
                cellsOf("tr\u00e1i \u2192 ph\u1ea3i: vu\u1ed1t gi\u1eefa ch\u1ec9 cu\u1ed9n, \u1edf m\u00e9p ph\u1ea3i m\u1edbi m\u1edf b\u1ea3ng"),
            )
            "d11a_30" -> listOf(
                cellsOf("123456789012345678901234567890", fg = "i14", attrs = 1),
                cellsOf("|----10---|----20---|----30--|", fg = "i8"),
                cellsOf("S\u00e0n 30 c\u1ed9t \u00b7 A+ ph\u00f3ng ch\u1eef to", fg = "i10", attrs = 1),
                cellsOf("minColumns = 30 (build 1187)"),
                cellsOf("\u2699 \u273b \u23fa \u276f th\u1eb3ng c\u1ed9t g\u1ecdn g\u00e0ng", fg = "i11"),
                cellsOf("\u0110\u1ecdc tho\u1ea3i m\u00e1i tr\u00ean m\u00e0n d\u1ecdc!"),
            )
            "blank" -> List(14) { emptyList<GotmuxLogic.Cell>() } + listOf(
                cellsOf("VO-04 blank floor \u2014 chu o day"),
                cellsOf("keo len khong vao vung trong"),
            )
            else -> listOf(
                cellsOf("gotmux 0.4.154 only (1c4)"),
                cellsOf("xem https://ags.example/c5a ok."),
                cellsOf("OSC8 https://ags.example/c5b end", "https://ags.example/osc8-bleed"),
                cellsOf("<img onerror=x> plain text B2"),
                cellsOf("javascript:evil blocked", "javascript:alert(1)"),
                cellsOf("resize_ok \u00b7 paste\u2264256KiB \u00b7 hist n\u2264200"),
            )
        }
        // Non-blank scenes get 8 empty rows below the content.
        val padded = cells.map { GotmuxLogic.padLiveRow(it, cols) } +
            if (blankScene) {
                emptyList()
            } else {
                // Every row is padded to the scene's column count, and non-blank scenes get eight
                // empty padded rows appended.
                List(8) { GotmuxLogic.padLiveRow(emptyList(), cols) }
            }
        // Flags are loaded before GotmuxFlags.current is read below, so the hist branch follows
        // the stored setting.
        GotmuxFlags.load(v.context)
        // Non-blank scenes get 120 seeded history rows, each padded to the scene's width.
        val histSeed = if (blankScene) {
            emptyList()
        } else {
            (1..120).map { i ->
                GotmuxLogic.padLiveRow(
                    listOf(GotmuxLogic.Cell("hist-seed-%03d".format(i), r = 14, l = "")),
                    cols,
                )
            }
        }
        // The demo snapshot is applied with following on and with the seeded history count. The
        // seed is then prepended, when there is one, so the grid has history above the live rows.
        v.applySnapshot(
            GotmuxLogic.Snapshot(
                1L, cols, padded.size, 0, 0, false, histSeed.size,
                dead = false,
                degraded = false,
                cells = padded,
            ),
            true,
        )
        if (histSeed.isNotEmpty()) {
            v.prependHistory(histSeed)
        }
        // With the hist flag on, the grid is also told the host history count and starts its
        // silent load, as it would for a live stream.
        if (GotmuxFlags.current.hist) {
            v.feedHostHist(histSeed.size, 0)
            v.beginSilentLoad()
        }
        // The demo counts as received data, so the connecting overlay hides. lastSnapHist and
        // DebugHub get the demo's sizes.
        gotData.value = true
        lastSnapHist.value = histSeed.size
        DebugHub.termCols = cols
        DebugHub.termRows = padded.size
        (ctx as? Activity)?.intent?.getStringExtra("ags.debug.gotmuxOffX")?.let { offX ->
            v.post { applyGotmuxOffsetX(v, offX) }
        }
    }
}

/** Chặn việc khi chưa đồng ý chia sẻ dữ liệu với AI; true = đang chờ đồng ý, [retry] chạy lại sau khi đồng ý. */
internal fun needConsent(gate: ConsentGate, msg: String, retry: () -> Unit): Boolean = gate.guard(msg, retry)

/**
 * Only the flag changes; ctx is not used.
 */
private fun setFollow(ctx: Context, followBottom: MutableState<Boolean>, on: Boolean) { followBottom.value = on }
private fun followBottomOf(followBottom: MutableState<Boolean>): Boolean = followBottom.value
private fun showToast(toast: MutableState<String?>, msg: String) { toast.value = msg }
private fun inputOf(input: MutableState<String>): String = input.value
private fun setInput(input: MutableState<String>, s: String) { input.value = s }
private fun uploadingOf(uploading: MutableState<Boolean>): Boolean = uploading.value
private fun stateOf(st: State<ConvStream.State>): ConvStream.State = st.value
private fun askUIOf(askUI: MutableState<HostClient.AskUI?>): HostClient.AskUI? = askUI.value
private fun askOnOf(askOn: MutableState<Boolean>): Boolean = askOn.value
private fun readTermHost(termHost: MutableState<AgsTerminalHost?>): AgsTerminalHost? = termHost.value
private fun setComposerFocused(composerFocused: MutableState<Boolean>, on: Boolean) { composerFocused.value = on }
private fun setShowLaiXe(showLaiXe: MutableState<Boolean>, on: Boolean) { showLaiXe.value = on }
private fun sizerPushJob(sizerPush: MutableState<Job?>): Job? = sizerPush.value
private fun setSizerPushJob(sizerPush: MutableState<Job?>, job: Job?) { sizerPush.value = job }
private fun readPhimAn(phimAn: MutableState<Boolean>): Boolean = phimAn.value

/** Nút mic — bỏ focus, đóng bàn phím rồi mở màn lái xe. */
private fun doMic(
    focusMgr: FocusManager,
    sideKb: SoftwareKeyboardController?,
    composerFocusedState: MutableState<Boolean>,
    showLaiXeState: MutableState<Boolean>,
) {
    // Composer focus is cleared and the keyboard hidden before the driving screen opens, so the
    // keyboard does not stay over it.
    setComposerFocused(composerFocusedState, false)
    focusMgr.clearFocus()
    sideKb?.hide()
    setShowLaiXe(showLaiXeState, true)
}


/** Theo dõi prompt được host nhận để chờ cập nhật giọng nói; gỡ khi rời. */
private fun voiceWaitEffect(
    stream: ConvStream,
    voiceWait: VoiceChatUpdates,
    ctx: Context,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Each prompt the host accepts starts a voice wait for that prompt id.
    stream.setOnPromptAccepted { pid -> onPromptAccepted(voiceWait, ctx, pid) }
    return scope.onDispose {
        // On dispose the hook is replaced with an empty lambda rather than left pointing at this
        // screen, and the voice wait stops.
        stream.setOnPromptAccepted {}
        voiceWait.dung()
    }
}

/**
 * The prompt id is passed in both id positions, with an empty string as the third argument. The
 * last lambda reads the speakProgress preference each time it is called, so a change takes effect
 * during a wait.
 */
private fun onPromptAccepted(
    voiceWait: VoiceChatUpdates,
    ctx: Context,
    pid: Int,
) = voiceWait.choCapNhat(
    pid,
    pid,
    "",
    { ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).getBoolean("ags.native.speakProgress", false) },
)

/** Đóng màn lái xe + dừng chờ cập nhật. */
private fun stopVoiceWait(voiceWait: VoiceChatUpdates, showLaiXeState: MutableState<Boolean>) {
    // The screen flag is cleared before the wait stops.
    setShowLaiXe(showLaiXeState, false)
    voiceWait.dung()
}

/** Một dòng demo: cả chữ trong một ô trải đủ số cột của nó. */
private fun cellsOf(text: String, link: String = "", fg: String = "", bg: String = "", attrs: Int = 0): List<GotmuxLogic.Cell> =
    listOf(GotmuxLogic.Cell(text, 1, graphemesOf(text).size.coerceAtLeast(1), fg, bg, attrs, link))

private fun openUrl(boxScope: BoxScope, ctx: Context, url: String) {
    // Opening a link starts a new task, and any failure, such as no app handling the URL, is
    // dropped without a message.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Mở tệp [path] (đích "dòng[:cột]" [line]) của máy trong viewer. */
private fun openPath(scope: CoroutineScope, ctx: Context, session: AGSSession, target: ConvTarget, conversation: AGSConversation,
                     showViewer: MutableState<Boolean>, path: String, line: String) {
    // The toast and the viewer title both use the part of the path after the last '/'. line is
    // passed to the viewer as it was received.
    AppToast.show("Đang mở ${path.substringAfterLast('/')}…")
    scope.launch { openViewer(path.substringAfterLast('/'), ctx, session, target, path, conversation, line, showViewer) }
}

private fun focusComposerAndTerminal(focusMgr: FocusManager, v: GotmuxGridView, composerFocused: MutableState<Boolean>) {
    // The composer flag is cleared before focus moves, so the composer does not take focus back
    // when the grid asks for it.
    composerFocused.value = false
    focusMgr.clearFocus()
    v.requestTerminalFocus()
}

/** Debug: dịch lưới ngang [offX] px. */
private fun applyGotmuxOffsetX(v: GotmuxGridView, offX: String) { v.scrollX = offX.toIntOrNull() ?: 0 }

/** Lệnh harness "zzz2": thêm một tín hiệu zzz sau 150 ms. */
private suspend fun harnessZzz2Action(v: GotmuxGridView) = coroutineScope { UnregHarnessSignal(v)(this) }

/** Gần đỉnh lịch sử: xin trang lịch sử kế (bộ điều khiển lịch sử, hoặc phân trang cũ). */
private fun historyNearTop(v: GotmuxGridView, mockMode: Boolean, stream: ConvStream, histRequesting: MutableState<Boolean>,
                           histFromPending: MutableState<Int?>, lastSnapHist: MutableState<Int>) {
    // In mock mode there is no host history to fetch.
    if (mockMode) return
    // With the hist flag on, the grid's own history loader handles it and the legacy paging below
    // is skipped.
    if (GotmuxFlags.current.hist) { v.histNearTopV8(); return }
    // Legacy paging starts only when no request is in flight, no next page is pending, and the
    // last snapshot reported history. It starts from 0 in pages of 200; handleHistoryChunk asks
    // for the next pages.
    if (histRequesting.value || histFromPending.value != null || lastSnapHist.value <= 0) return
    histRequesting.value = true
    histFromPending.value = 0
    stream.requestHistory(0, 200)
}

/**
 * Vừa lưới theo khung điện thoại: tính cột×hàng từ cỡ chữ đã lưu và chiều cao khung, gửi resize khi
 * chính sách cho phép; khi chưa đo được thì thử lại sau.
 */
internal fun fitPhoneGrid(
    refitSrvLatest: RefitSrvLatest, refitCoalescer: RefitCoalescer, scope: CoroutineScope, refitCoalesceJob: MutableState<Job?>,
    mockMode: Boolean, debugGotmuxDemo: Boolean, displayMode: ConvStream.DisplayMode, ctx: Context, stream: ConvStream,
    gotmuxView: MutableState<GotmuxGridView?>, st: State<ConvStream.State>, forceTermMode: String?, phimAn: MutableState<Boolean>,
    gomLoi: MutableState<Boolean>, gominalView: MutableState<GominalLongCanvasView?>, lastAutoFitMs: MutableState<Long>,
    refitResizeCount: MutableState<Int>, termHost: MutableState<AgsTerminalHost?>, srvCols: Int?, srvRows: Int?, initial: Boolean = false,
) {
    // Server values are recorded when either one is given, or on the initial fit. Delayed retries
    // pass nulls, so they keep the last recorded size.
    if (srvCols != null || srvRows != null || initial) refitSrvLatest.update(srvCols, srvRows, initial)
    val g = gotmuxView.value
    // Without a bound grid, or outside Gotmux mode, the terminal host's mobile grid is pushed
    // directly, and nothing is pushed when no host is bound.
    if (g == null || stream.displayMode.value != ConvStream.DisplayMode.Gotmux) {
        termHost.value?.mobileGrid()?.let { (c, r) -> pushResize(mockMode, stream, displayMode, c, r) }
        return
    }
    // The saved font decides the cell size, so a fit after saving in the sizer uses the new size.
    val sp = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).getFloat("ags.native.phoneFontSize", 13f)
    val (cw, ch) = g.userCellMetrics(sp)
    val h = caoXin(ctx, forceTermMode, debugGotmuxDemo, stream, phimAn, gomLoi, gominalView, g)
    // Mock mode counts as live, so stream.refit.fit can produce a Send outcome without a
    // connection; pushResize then stops short of the host.
    val live = mockMode || st.value == ConvStream.State.Live
    // The refit controller gets liveness, usable width, caoXin height, cell size, 30, the last
    // server size and the bottom chrome height, and answers Send, Retry or Skip.
    when (val out = stream.refit.fit(live, g.usableWidth().toInt(), h, cw.toDouble(), ch.toDouble(), 30,
        refitSrvLatest.cols, refitSrvLatest.rows, g.bottomChromePx().toDouble())) {
        is GotmuxRefitController.Outcome.Send -> {
            // Send records the time and the count, applies the saved font to the grid, and pushes
            // the chosen size using the display mode read now rather than the one passed in.
            lastAutoFitMs.value = System.currentTimeMillis()
            refitResizeCount.value += 1
            g.setFontSp(sp)
            pushResize(mockMode, stream, stream.displayMode.value, out.cols, out.rows)
        }
        is GotmuxRefitController.Outcome.Retry -> if (refitCoalescer.request(Clock.nowSec())) {
            // A retry is scheduled only when the coalescer accepts the request, so a burst of
            // Retry outcomes leaves one delayed job. fired() runs before the recursive fit, so
            // that fit can schedule again.
            refitCoalesceJob.value = scope.launch {
                delay(out.delayMs)
                refitCoalescer.fired()
                fitPhoneGrid(refitSrvLatest, refitCoalescer, scope, refitCoalesceJob, mockMode, debugGotmuxDemo, displayMode, ctx, stream,
                    gotmuxView, st, forceTermMode, phimAn, gomLoi, gominalView, lastAutoFitMs, refitResizeCount, termHost, null, null)
            }
        }
        // Skip means no resize and no retry.
        GotmuxRefitController.Outcome.Skip -> Unit
    }
}

/** Sau ready: một lần vừa lưới nữa khi bố cục đã ổn. */
private suspend fun refitAfterReady(
    refitSrvLatest: RefitSrvLatest, refitCoalescer: RefitCoalescer, scope: CoroutineScope, refitCoalesceJob: MutableState<Job?>,
    mockMode: Boolean, debugGotmuxDemo: Boolean, displayMode: ConvStream.DisplayMode, ctx: Context, stream: ConvStream,
    gotmuxView: MutableState<GotmuxGridView?>, st: State<ConvStream.State>, forceTermMode: String?, phimAn: MutableState<Boolean>,
    gomLoi: MutableState<Boolean>, gominalView: MutableState<GominalLongCanvasView?>, lastAutoFitMs: MutableState<Long>,
    refitResizeCount: MutableState<Int>, termHost: MutableState<AgsTerminalHost?>,
) = coroutineScope {
    // The delayed fit runs in this function's own coroutine scope, so it completes before
    // refitAfterReady returns.
    FitPhoneGridAfterDelay(refitSrvLatest, refitCoalescer, scope, refitCoalesceJob, mockMode, debugGotmuxDemo, displayMode, ctx, stream,
        gotmuxView, st, forceTermMode, phimAn, gomLoi, gominalView, lastAutoFitMs, refitResizeCount, termHost)(this)
}

/** Tên hiển thị của tệp [uri]. */
private fun displayName(ctx: Context, uri: Uri): String =
    runCatching { ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null } }
        .getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "tep"

/**
 * Đính kèm [uris]: mỗi tệp một chip "uploading" (có tiến độ), tải lên host, xong thì chèn dòng
 * "[Đã upload <đường dẫn>]" vào ô soạn. [edit]: ảnh đã sửa thay cho chip cũ, giữ chỗ dòng cũ.
 */
private fun attachUris(
    ctx: Context, scope: CoroutineScope, consentGate: ConsentGate, mockMode: Boolean, chips: SnapshotStateList<AttachChip>,
    highlightChip: MutableState<Long?>, uploading: MutableState<Boolean>, input: MutableState<String>, session: AGSSession?,
    target: ConvTarget?, conversation: AGSConversation?, toast: MutableState<String?>, composerFocused: MutableState<Boolean>,
    focusSignal: MutableState<Int>, uris: List<Uri>, edit: ChipEdit? = null,
) {
    // Each uri gets its own chip, inserted at index 0 and highlighted, and its own upload job. An
    // empty list returns before the consent check, and the consent retry repeats the call with the
    // same uris and edit.
    if (uris.isEmpty()) return
    if (needConsent(consentGate, "Chưa đính kèm: bạn chưa đồng ý chia sẻ dữ liệu với AI.") {
            attachUris(ctx, scope, consentGate, mockMode, chips, highlightChip, uploading, input, session, target, conversation, toast,
                composerFocused, focusSignal, uris, edit)
        }) return
    val hd = AttachPrefs.hd(ctx)
    for (uri in uris) {
        val name = edit?.name ?: displayName(ctx, uri)
        // The MIME type comes from the resolver, then from the lowercased file extension, and
        // defaults to application/octet-stream. Only image/ types set isImage.
        val mime = ctx.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"
        val chip = AttachChip(System.nanoTime(), name).apply { isImage = mime.startsWith("image/") }
        chips.add(0, chip)
        highlightChip.value = chip.id
        uploading.value = true
        chip.job = scope.launch {
            try {
                // Mock mode uploads nothing and reports the path "/tmp/<name>". Real uploads run
                // on the IO dispatcher, and the !! operators require session, target and
                // conversation.
                val (upName, path) = if (mockMode) name to "/tmp/$name"
                    else withContext(Dispatchers.IO) { uploadAttachment(ctx, uri, mime, edit, name, hd, session!!, target!!, conversation!!, chip) }
                chip.upName = upName; chip.path = path; chip.progress = null; chip.state = "done"
                // A new upload adds a line to the input, starting a new line when the input
                // already has text. For example, "hello" becomes "hello\n[Đã upload /x/a.png] ".
                // An edit instead swaps its old path for the new one in place.
                input.value = if (edit != null) ChipFlow.replaceUploaded(input.value, edit.oldPath, path)
                    else (if (input.value.isBlank()) "" else input.value + "\n") + "[Đã upload $path] "
                // After a successful edit upload, the old chip is removed and its host upload
                // deleted on IO, with delete failures ignored and nothing sent in mock mode.
                if (edit != null) {
                    chips.remove(edit.old)
                    edit.old.upName?.let { n -> if (!mockMode) withContext(Dispatchers.IO) { runCatching { deleteAttachmentUpload(ctx, session!!, target!!, conversation!!, n) } } }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a chip removed mid-upload gets no failure toast or
                // failed state.
                throw e
            } catch (e: Exception) {
                // Any other error marks the chip failed, shows the file name and message, and lets
                // ChipFlow.onFail choose the next highlight.
                chip.state = "failed"
                toast.value = "Không tải lên được $name: ${e.message ?: "lỗi"}"
                highlightChip.value = ChipFlow.onFail(emptyList(), chip.id, highlightChip.value).second
            } finally {
                // Runs after success, failure and cancellation alike. It recomputes uploading from
                // the remaining chips and asks the composer to take focus again.
                uploading.value = chips.any { it.state == "uploading" }
                composerFocused.value = true
                focusSignal.value += 1
            }
        }
    }
}

/** Gọi host cho Đơn tuyến: GET khi [body] null, không thì POST; null khi lỗi. */
private suspend fun donTuyenGoi(ctx: Context, session: AGSSession, target: ConvTarget, path: String, body: JSONObject?): String? =
    withContext(Dispatchers.IO) {
        // A new HostClient is made for each call. Any exception, including a failed request,
        // becomes null, which the callers show as the could-not-reach message.
        runCatching { HostClient(ctx, session, target).let { if (body == null) it.rawGet(path) else it.rawPost(path, body.toString()) } }.getOrNull()
    }
