package com.selvalio.ags.ui.chat

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.selvalio.ags.chat.ComposerDraft
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.chat.gominal.GominalCfg
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.net.HostUpdateCenter
import com.selvalio.ags.ui.personal.AppPrefs
import com.selvalio.ags.ui.personal.ConsentGate
import com.selvalio.ags.ui.speak.VoiceChatUpdates
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Chụp nguyên cửa sổ thành PNG lưu MediaStore (Pictures/AGS) + đề xuất đính kèm. */
private fun captureScreen(
    ctx: Context,
    boxScope: BoxScope,
    lastShotSuggestMs: AtomicLong,
    suggests: SnapshotStateList<Suggest>,
    toastState: MutableState<String?>,
) {
    // Without an Activity or a decor view the function returns silently, with no toast.
    val activity = ctx as? Activity ?: return
    val root = activity.window?.decorView ?: return
    runCatching {
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val stamp = System.currentTimeMillis()
        val name = "chup-man-hinh-$stamp.png"
        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/AGS")
        }
        // A null insert or a null output stream throws here. runCatching turns that into the
        // failure toast. Zero width or height before layout fails the same way, at createBitmap.
        val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
        ctx.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        showToast(toastState, "Đã lưu ảnh chụp màn hình")
        // The timestamp is recorded before the suggestion is added, so a second capture with the
        // same stamp counts as a duplicate.
        if (FileSuggestPrefs.on(ctx) && !FileSuggestLogic.isDuplicate(name, stamp, lastShotSuggestMs.get())) {
            lastShotSuggestMs.set(stamp) // ghi mốc để khỏi đề xuất trùng
            // The thumbnail's longest side is scaled to 220. For example, 1080x2400 gives a scale
            // of about 0.0917 and a size of 99x220. coerceAtLeast(1) keeps very thin images from
            // reaching a zero dimension.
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
    // This is reached only when needConsent does not block. Its lambda re-runs the whole paste.
    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val text = clipboard.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString()?.let { t ->
        when {
            // Only one trailing line break is removed. CRLF is tested first so a lone "\r" is not
            // left behind.
            t.endsWith("\r\n") -> t.dropLast(2)
            t.endsWith("\n") -> t.dropLast(1)
            else -> t
        }
    }
    // An empty clipboard, or one that is empty after trimming, sends nothing.
    if (!text.isNullOrEmpty()) stream.sendPaste(text)
}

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
    // "/test" is checked before the consent gate, so it never needs consent and never reaches the
    // stream.
    if (t == "/test") {
        setInput(inputState, "")
        draft.deleteAfterSend()
        HostUpdateCenter.fakeUpdate(target) // test luồng UPDATE
        return@let
    }
    // The retry lambda calls doSend again with the same states, so input and mode are read afresh
    // at that time rather than captured now.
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
    if (mockMode) {
        readTermHost(termHostState)?.writeOutput("\r\n> $t\r\n".toByteArray(), false)
        draft.deleteAfterSend()
        showToast(toastState, "Mock: đã gửi")
    } else {
        // Returning here when the stream is not Live leaves the input, chips and draft untouched,
        // so the user can send again later. No haptic feedback, focus change or follow reset
        // happens either.
        if (stateOf(stState) != ConvStream.State.Live) return@let
        draft.deleteAfterSend()
        // Khi ASK bật, vỏ ASK gắn lên chính dòng gửi.
        val askUI = askUIOf(askUIState)
        // If wrap returns null, the raw trimmed text is sent instead. sosRecorder still receives
        // the unwrapped text.
        val out = if (askOnOf(askOnState) && askUI != null) askUI.wrap(t) ?: t else t
        stream.sendPrompt(out)
    }
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    setComposerFocused(composerFocusedState, false); focusMgr.clearFocus()
    // Gửi lệnh = bật lại theo đuôi cho mọi lớp (nếu cài đặt cho phép).
    if (AppPrefs.followBottomOnSend(ctx)) {
        setFollow(ctx, followBottomState, true)
        gotmuxViewOf(gotmuxViewState)?.setFollowBottom(true)
        readTermHost(termHostState)?.setFollowBottom(true)
        if (useGominal) { gominalViewOf(gominalViewState)?.veDay() }
    }
    sosRecorder.beforeSend(t, sosDev, sosConv)
    // Input and chips are cleared last, after the text has been handed to sosRecorder.
    setInput(inputState, ""); chips.clear()
}

/** Nút mic — bỏ focus, đóng bàn phím rồi mở màn lái xe. */
private fun doMic(
    focusMgr: FocusManager,
    sideKb: SoftwareKeyboardController?,
    composerFocusedState: MutableState<Boolean>,
    showLaiXeState: MutableState<Boolean>,
) {
    setComposerFocused(composerFocusedState, false)
    focusMgr.clearFocus()
    sideKb?.hide()
    // Focus is cleared and the keyboard hidden before the driving screen opens.
    setShowLaiXe(showLaiXeState, true)
}

fun gearChangedValue(gearChangedState: State<Int>): Int {
    return gearChangedState.value
}

/** Theo dõi prompt được host nhận để chờ cập nhật giọng nói; gỡ khi rời. */
private fun voiceWaitEffect(
    stream: ConvStream,
    voiceWait: VoiceChatUpdates,
    ctx: Context,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The callback replaces any earlier one. onDispose installs a no-op lambda rather than
    // clearing it.
    stream.setOnPromptAccepted { pid -> onPromptAccepted(voiceWait, ctx, pid) }
    return scope.onDispose {
        stream.setOnPromptAccepted {}
        voiceWait.dung()
    }
}

/**
 * pid is passed twice. The speak-progress flag is read through a lambda, so each read sees the
 * current preference, with false as the default.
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
    setShowLaiXe(showLaiXeState, false)
    voiceWait.dung()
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
    // Any id other than "sau" is treated as jumping to the previous prompt.
    val sau = id == "sau"
    val kq = if (sau) "Không còn prompt sau đó" else "Không còn prompt trước đó"
    if (useGominal) {
        // With no view, the jump starts from position 0. Gominal receives the id string, while
        // Gotmux receives the boolean.
        val tu = gominalViewOf(gominalViewState)?.dinhAbs() ?: 0
        if (!mockMode) stream.sendGominalNhay(id, tu)
        else setNhayChipText(nhayChipTextState, kq)
    } else {
        val tu = gotmuxViewOf(gotmuxViewState)?.dinhAbs() ?: 0
        if (!mockMode) stream.sendGotmuxNhay(sau, tu)
        else setNhayChipText(nhayChipTextState, kq)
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
    when (id) {
        "len", "xuong" -> {
            val len = id == "len"
            if (useGominal) {
                val g = gominalViewOf(gominalViewState)
                // Wheel events go to the host only when the view exists, cuonGoc is off and the
                // button count is above 0. Otherwise the page scrolls locally.
                if (g != null && !g.controller.k.cuonGoc && gominalNutDongOf(gominalNutDongState) > 0) {
                    // Đang theo đuôi mà cuộn lên → tắt follow ngay.
                    if (len && followBottomOf(followBottomState)) {
                        g.setFollowBottom(false)
                        setFollow(ctx, followBottomState, false)
                    }
                    val huong = if (len) "PPage" else "NPage"
                    // Số nút động được chia thành từng lượt bánh xe gửi sang host.
                    for (nut in GominalCfg.chiaNut(gominalNutDongOf(gominalNutDongState))) {
                        // In mock mode the loop still runs but sends nothing.
                        if (!mockMode) stream.sendGominalBanhXe(huong, nut)
                    }
                } else {
                    g?.cuonTrang(len)
                }
            } else {
                val view = gotmuxViewOf(gotmuxViewState)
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
            // The new mode is always the opposite of gominalCung. It is stored under a key per
            // conversation, so it persists for that conversation.
            setGominalCuonOverride(gominalCuonOverrideState, nhan)
            ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE).edit()
                .putString(GominalCfg.cuonKey(conversation.id.toString()), nhan).apply()
            if (!mockMode) stream.sendGominalCo(nhan)
        }
        "ghim" -> if (!mockMode) stream.sendGominalGhim("ghim", false)
        "boghim" -> if (!mockMode) stream.sendGominalGhim("bo", false)
        "cauhinh" -> {
            setShowGominalMenu(showGominalMenuState, false); setShowGominalCfg(showGominalCfgState, true)
        } // mở dãn cấu hình cuộn (cục bộ)
    }
}

/** Lưu số nút động (kẹp 0..200) vào prefs, chỉ cục bộ, không báo host. */
private fun saveNutDong(ctx: Context, gominalNutDongState: MutableState<Int>, next: Int) {
    // Out-of-range values are clamped: 250 becomes 200 and -3 becomes 0.
    val v = next.coerceIn(0, 200)
    setGominalNutDong(gominalNutDongState, v)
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
    gomLoiState: MutableState<GominalLongCanvasView?>,
    gominalViewState: MutableState<GominalLongCanvasView?>,
    mockMode: Boolean,
    v: Float,
) {
    setSizerFont(sizerFontState, v)
    if (displayMode == ConvStream.DisplayMode.Gotmux && gView != null) {
        // Written before the debounce, so the pending font size is the latest value even when the
        // push job is later cancelled.
        pendingGotmuxFontSp[0] = v
        // Cancelling the previous job debounces the sizer: only a change followed by the full idle
        // delay reaches the host. A cancelled job stops inside delay, so it neither calls
        // setDemoPunch nor pushes.
        sizerPushJob(sizerPushState)?.cancel()
        setSizerPushJob(sizerPushState, scope.launch {
            delay(AppPrefs.gotmuxFontSendIdleMs(ctx))
            gView.setDemoPunch(v)
            val sz = GotmuxPunch.szTu(
                mock = forceTermMode == "mock",
                demo = forceTermMode == "gotmux",
                real = debugGotmuxDemo,
                phimAn = phimAnState.value,
                liveTaoCo = gView.k.taoCo,
            )
            // The Gotmux push sends a square size, with W and H both set to sz and O and P set to
            // 0.
            stream.pushSize(W = sz, O = 0, P = 0, H = sz, liveNew = false)
        })
    } else {
        host?.setFontSp(v)
        sizerPushJob(sizerPushState)?.cancel()
        // This job has no delay, so cancelling it only stops a push that has not started yet. In
        // mock mode it pushes nothing, and a null virtualTerminalSize also skips the push.
        setSizerPushJob(sizerPushState, scope.launch {
            if (!mockMode) {
                host?.virtualTerminalSize?.let { (cols, rows) ->
                    stream.pushSize(W = cols, O = cols, P = 0, H = rows, liveNew = false)
                }
            }
        })
    }
}
