package com.selvalio.ags.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.ComposerDraft
import com.selvalio.ags.chat.ConvStream
import com.selvalio.ags.chat.gotmux.GotmuxGlyph
import com.selvalio.ags.chat.gotmux.PhoneGrid
import com.selvalio.ags.data.AGSConversation
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.chat.editor.ChipFlow
import com.selvalio.ags.ui.personal.ConsentGate
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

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
    val locked = ChipFlow.canEdit(
        editing = editingChipDelegate.value != null || editShotDelegate.value != null,
        anyUploading = chips.any { it.state == "uploading" },
        chipState = c.state,
    )
    // The editor opens only when ChipFlow.canEdit returns true. It is given whether an edit is
    // already open, whether any chip is uploading, and this chip's own state.
    if (!locked) return
    val src = c.local
    if (src == null || !src.exists()) {
        toastDelegate.value = "Không còn bản ảnh trong máy để sửa."
        return
    }
    // Giữ ảnh gốc an toàn trong cache riêng để chụp mới/lưu mới không ghi đè gốc.
    val dir = File(ctx.cacheDir, "shared").apply { mkdirs() }
    // A nanoTime suffix gives each edit its own file, so a second edit never reuses the previous
    // copy.
    val priv = File(dir, "edit-${System.nanoTime()}.png")
    // onFailure is inline, so this return leaves beginEdit itself. A failed copy shows the toast
    // and never opens the editor.
    runCatching { src.copyTo(priv, overwrite = true) }.onFailure {
        toastDelegate.value = "Không mở được ảnh để sửa."; return
    }
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    // This is set only after the copy succeeds, so the editor always receives the private copy and
    // never the chip's source file.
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
    // A chip without a path is never saved, and no message is shown.
    val oldPath = c.path ?: return
    // The "png" extension matches the copy made in beginEdit.
    val name = ChipFlow.editedName(c.name, true, "png")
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
    // When needConsent returns true, the function stops here. The lambda it receives sets the
    // sheet visible without the Live or mock check below.
    if (needConsent(consentGate, "Chưa đính kèm: bạn chưa đồng ý chia sẻ dữ liệu với AI.") {
            showAttachDelegate.value = true
        }
    ) return
    // Outside mock mode, a stream that is not Live does nothing and shows no toast.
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
    // The new value is saved right away, so the HD choice persists outside this screen state.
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
    // An empty drop changes nothing.
    if (items.isEmpty()) return
    // Files and text are handled independently, so a mixed drop can attach files and also extend
    // the composer text.
    val uris = items.mapNotNull { (it as? ChatDrop.Item.File)?.uri }
    if (uris.isNotEmpty()) {
        // Files dropped before the stream is Live are discarded after the toast. Text from the
        // same drop is still merged below.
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
    // Each text item is merged and its draft pushed in turn. Two text items raise the focus
    // counter by 2.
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
    // The value is clamped before it is stored, so the saved preference stays within 8–28. For
    // example, 30 becomes 28 and 5 becomes 8.
    val clamped = nextSp.coerceIn(8f, 28f)
    sizerFontDelegate.sizerFont = clamped
    ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
        .edit().putFloat("ags.native.phoneFontSize", clamped).apply()
    gominalViewDelegate.value?.setFontSp(clamped)
    gotmuxViewDelegate.value?.apply {
        setFontSp(clamped)
        // The latest size is recorded even in mock mode or before the view has a size. Only the
        // resize below depends on those.
        pendingGotmuxFontSp[0] = clamped
        // No resize is pushed until the view has been laid out. Before that, only the font
        // changes.
        if (!mockMode && width > 0 && height > 0) {
            val (ucw, uch) = userCellMetrics(clamped)
            val cols = GotmuxGlyph.colsThatFit(
                width, ucw, hPadPx(), 30,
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
            // Rows are the available height divided by the cell height, rounded down, with at
            // least 8. For example, 600px / 40px gives 15 rows, while 200px / 40px gives 5, raised
            // to 8.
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
    val g = gotmuxViewDelegate.value
    if (displayMode == ConvStream.DisplayMode.Gotmux && g != null) {
        // A view that has no size yet yields no grid instead of a zero-sized one.
        if (g.width <= 0 || g.height <= 0) return null
        // The saved size wins. The in-memory size is used only when nothing has been saved yet.
        val sizerSp = ctx.getSharedPreferences("ags.native", Context.MODE_PRIVATE)
            .getFloat("ags.native.phoneFontSize", sizerFontDelegate.sizerFont)
        val (ucw, uch) = g.userCellMetrics(sizerSp)
        return PhoneGrid.desired(
            g.usableWidth(),
            caoXin(
                ctx, forceTermMode, debugGotmuxDemo, stream, phimAnDelegate,
                gomLoiDelegate, gominalViewDelegate, g,
            ),
            g.bottomChromePx(),
            ucw,
            uch,
            30,
        )
    }
    // This path is used outside Gotmux or when there is no Gotmux view. The grid is floored at 46
    // columns and 10 rows, so (40, 12) becomes (46, 12). With no host, the result is null.
    return termHostDelegate.value?.mobileGrid()
        ?.let { (c, r) -> c.coerceAtLeast(46) to r.coerceAtLeast(10) }
}

private var MutableState<Job?>.unpinJob: Job?
    get() = value
    set(v) { value = v }
