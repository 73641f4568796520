/*
 * Loads a form spec as JSON from a host, or a built-in demo spec in mock mode, and renders it as
 * an editable screen with one card per visible field plus Save and Send buttons. Answers live in
 * four snapshot maps keyed by field name: free text, picked option sets, "other" text and boolean
 * flags. Every editor writes into these maps, and draft saving, visibility rules and the final
 * save all read from them. Saving validates the answers, posts them as JSON on the IO dispatcher,
 * and can then hand a message to the agent and close the form. The other functions supply the
 * input widgets, a full-screen text editor, gallery cards whose images and videos are fetched into
 * the cache, and a full-screen video layer driven through the shared FormVideoFullscreen holder.
 */
package com.selvalio.ags.ui.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvalio.ags.BuildConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.data.ViewerCenter
import com.selvalio.ags.net.HostClient
import com.selvalio.ags.net.HostUpdateCenter
import com.selvalio.ags.ui.chat.KeyBody
import com.selvalio.ags.ui.diag.AppToast
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.ui.theme.KeyboardOverlap
import com.selvalio.ags.ui.theme.LocalKeyboardPx
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.selvalio.ags.net.UIQueueSync
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvalio.ags.ui.theme.DarkDialogBars
import com.selvalio.ags.ui.theme.dialogStatusPadding
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.URLEncoder
import kotlin.math.ceil
import okhttp3.Request
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.viewinterop.AndroidView
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.util.TypedValue
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale

// Sample form specification covering every supported field type.
private const val MOCK_SPEC = """{"spec":{"title":"Form thử đủ loại trường","fields":[
 {"name":"gioi","label":"","type":"html","html":"<p><b>FormHtml</b> cách ly — chữ sáng trên nền tối.</p><p>Link: <a href=\"https://demo-site.example\">demo-site.example</a></p><ul><li>Mục một</li><li>Mục hai</li></ul>","text":"FormHtml cách ly"},
 {"name":"an","label":"","type":"html","html":"","text":""},
 {"name":"ten","label":"**Tên** bạn là gì? *(bắt buộc)*","type":"text","required":true,"suggest_text":"Minh"},
 {"name":"mau","label":"Màu yêu thích","type":"radio","options":[{"label":"Xanh","suggest":true},{"label":"Đỏ"},{"label":"Vàng"}]},
 {"name":"ngon","label":"Ngôn ngữ","type":"checkbox","options":[{"label":"Kotlin","suggest":true},{"label":"Swift","suggest":true},{"label":"Go"}]},
 {"name":"nuoc","label":"Quốc gia","type":"select","options":[{"label":"Việt Nam"},{"label":"Nhật"}]},
 {"name":"mk","label":"Mật khẩu","type":"password"},
 {"name":"ghi","label":"Ghi chú","type":"textarea"},
 {"name":"ngay","label":"Ngày","type":"date"},
 {"name":"dongy","label":"Đồng ý điều khoản","type":"checkbox"},
 {"name":"the","label":"Chọn thẻ","type":"gallery","chon":"radio","layout":"grid","cols":2,"options":[
   {"label":"Thẻ A","value":"a","suggest":true,"image":"https://samplelib.com/lib/preview/jpeg/sample-clouds-400x300.jpg","video":"https://samplelib.com/lib/preview/mp4/sample-5s.mp4"},
   {"label":"Thẻ B","value":"b","image":"https://samplelib.com/lib/preview/jpeg/sample-clouds-400x300.jpg"}
 ]},
 {"name":"chi","label":"Chỉ hiện khi chọn Xanh","type":"text","show_if":{"field":"mau","eq":"Xanh"}}
]}}"""

/**
 * Secondary grey. It is used for question numbers, option labels, placeholders, unselected icon
 * tints and the suggestion caption.
 */
private val Sec = Color(0xFF8E8E93)

/**
 * Dark fill behind choice rows, the numeric code field and the date/time picker button.
 */
private val Fill = Color(0xFF1C1C1E)

/**
 * Background of a gallery card that is not selected; a selected card uses a blue tint instead.
 */
private val Tert = Color(0xFF2C2C2E)

// Builds the field label, marking required fields with a trailing asterisk.
private fun labelOf(f: FormField): AnnotatedString = buildAnnotatedString {
    append(JsonfLogic.annotateLabel(f.label))
    if (f.required) append(" *")
}

/** Màn điền form. */
@Composable
fun JsonfFormContent(
    session: AGSSession,
    target: ConvTarget,
    path: String,
    mockMode: Boolean = false,
    heThong: Boolean = false,
    conv: String? = null,
    onDone: () -> Unit,
    onSendAgent: (String) -> Boolean,
) {
    // The composable owns every state holder of the form and passes them down to the cards, the
    // save function and the draft helpers. Nothing here is stored in a view model.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Keyed on target.cacheKey, so opening another path on the same target reuses the client,
    // while a different target builds a new one.
    val client = remember(target.cacheKey) { HostClient(ctx, session, target) }
    val title = remember(path) { mutableStateOf("") }
    // Every holder below is remembered with path as its key. Opening a different form path throws
    // all answers away and starts from empty maps, so no values leak from one form into another.
    val fields = remember(path) { mutableStateOf(emptyList<FormField>()) }
    // Free-text answers by field name. The "ma" code of system mode is also stored here.
    val text = remember(path) { mutableStateMapOf<String, String>() }
    // Chosen option labels for each choice field. The reserved entry "__khac__" marks that the
    // Other row is selected, and its text is kept in otherText.
    val picked = remember(path) { mutableStateMapOf<String, Set<String>>() }
    val otherText = remember(path) { mutableStateMapOf<String, String>() }
    val flags = remember(path) { mutableStateMapOf<String, Boolean>() }
    // Values saved when an Agent suggestion is applied, keyed by field name. While a name is
    // present, FieldCard shows the revert button instead of OK for that field.
    val undo = remember(path) { mutableStateMapOf<String, UndoState>() }
    // Starts from heThong, and applyPayload can switch it on from the spec's he_thong flag. When
    // true, the Send button is hidden, the "ma" code input appears and the Other choice rows are
    // removed.
    val system = remember(path) { mutableStateOf(heThong) }
    val error = remember(path) { mutableStateOf<String?>(null) }
    // True while a save is running. It dims the button row to 60% and disables the Save box; the
    // Send click checks it by hand.
    val busy = remember(path) { mutableStateOf(false) }
    // Holds the "name#index" key of the one gallery card allowed to play video. Setting a new key
    // stops playback in whichever card held the old one.
    val playingCard = remember(path) { mutableStateOf<String?>(null) }
    // Ô đang soạn toàn màn: (khoá, nhãn). Khoá "khac:<tên>" cho ô Khác.
    val fullEdit = remember(path) { mutableStateOf<Pair<String, String>?>(null) }
    // Job lưu bản nháp đang chờ.
    val draftJob = remember(path) { mutableStateOf<Job?>(null) }
    // Rebuilt on each recomposition, but it wraps the same remembered holders. It is passed to the
    // cards as onDraft and called with a Boolean.
    val draft = DraftSaver(mockMode, scope, fields, system, draftJob, text, picked, otherText, flags, client, path)

    // Runs once per path and is cancelled and restarted if path changes. On success it fills the
    // fields; on failure it sets error, or closes the screen for a pairing request that is gone.
    LaunchedEffect(path) {
        if (mockMode) {
            // Chỉ bản debug mới đọc extra ép phiên bản host.
            val debugHostVersion =
                if (BuildConfig.DEBUG) ctx.findActivity()?.intent?.getStringExtra("ags.debug.forceHostVersion") else null
            // Example: the extra "0.9.100" is reported older than "0.9.570", so the too-old
            // message is shown and the demo is never applied. A blank or missing extra gives false
            // and the demo loads.
            val mockOld = !debugHostVersion.isNullOrBlank() &&
                JsonfLogic.older(debugHostVersion, "0.9.570")
            if (mockOld) {
                error.value =
                    "Máy tính đang chạy AGS ${debugHostVersion}, cần 0.9.570 trở lên mới mở được form kiểu mới. " +
                    "Cập nhật AGS trên máy tính rồi mở lại."
                return@LaunchedEffect
            }
            // Inline demo spec with one field of each handled type: html blocks (one of them
            // empty), required text with a suggestion, radio, checkbox, select, password,
            // textarea, date, a single-flag checkbox, a gallery with image and video, and a text
            // field gated by show_if on "mau".
            val demo = """{"spec":{"title":"Form thử đủ loại trường","fields":[
 {"name":"gioi","label":"","type":"html","html":"<p><b>FormHtml</b> cách ly — chữ sáng trên nền tối.</p><p>Link: <a href=\"https://demo.example\">demo.example</a></p><ul><li>Mục một</li><li>Mục hai</li></ul>","text":"FormHtml cách ly"},
 {"name":"an","label":"","type":"html","html":"","text":""},
 {"name":"ten","label":"**Tên** bạn là gì? *(bắt buộc)*","type":"text","required":true,"suggest_text":"Bình"},
 {"name":"mau","label":"Màu yêu thích","type":"radio","options":[{"label":"Xanh","suggest":true},{"label":"Đỏ"},{"label":"Vàng"}]},
 {"name":"ngon","label":"Ngôn ngữ","type":"checkbox","options":[{"label":"Kotlin","suggest":true},{"label":"Swift","suggest":true},{"label":"Go"}]},
 {"name":"nuoc","label":"Quốc gia","type":"select","options":[{"label":"Việt Nam"},{"label":"Nhật"}]},
 {"name":"mk","label":"Mật khẩu","type":"password"},
 {"name":"ghi","label":"Ghi chú","type":"textarea"},
 {"name":"ngay","label":"Ngày","type":"date"},
 {"name":"dongy","label":"Đồng ý điều khoản","type":"checkbox"},
 {"name":"the","label":"Chọn thẻ","type":"gallery","chon":"radio","layout":"grid","cols":2,"options":[
   {"label":"Thẻ A","value":"a","suggest":true,"image":"https://samplelib.com/lib/preview/jpeg/sample-clouds-400x300.jpg","video":"https://samplelib.com/lib/preview/mp4/sample-5s.mp4"},
   {"label":"Thẻ B","value":"b","image":"https://samplelib.com/lib/preview/jpeg/sample-clouds-400x300.jpg"}
 ]},
 {"name":"chi","label":"Chỉ hiện khi chọn Xanh","type":"text","show_if":{"field":"mau","eq":"Xanh"}}
]}}"""
            // The demo goes through the same applyPayload and draft/autofill path as a file read
            // from the host, so mock mode uses the real parsing and filling code.
            applyPayload(demo, path, heThong, system, title, fields, text, picked, otherText, flags)
            loadDraftAndAutofill(mockMode, path, ctx, undo, fields, system, client, flags, otherText, picked, text, scope, draftJob)
            return@LaunchedEffect
        }
        // Làm mới thông tin host; lỗi được bỏ qua.
        runCatching { HostUpdateCenter.refresh(ctx, session, target) }
        val debugOldHost =
            BuildConfig.DEBUG && ctx.findActivity()?.intent?.getBooleanExtra("ags.debug.oldHost", false) == true
        // Host cũ hơn 0.9.570 không mở được form; không rõ phiên bản thì vẫn mở.
        val hostVersion = HostUpdateCenter.info(target)?.version?.takeIf { it.isNotEmpty() }
        if (hostVersion != null) {
            val effective = if (debugOldHost) "0.9.100" else hostVersion
            // The message shows the effective version, so with the debug switch it reports
            // "0.9.100" and not the real host version.
            if (JsonfLogic.older(effective, "0.9.570")) {
                error.value = "Máy tính đang chạy AGS ${effective}, cần 0.9.570 trở lên mới mở được form kiểu mới. " +
                    "Cập nhật AGS trên máy tính rồi mở lại."
                return@LaunchedEffect
            }
        }
        // Đọc tệp form; 404 được thử lại một lần sau 1 giây, lỗi khác báo ngay.
        var line404: String? = null
        var tries = 0
        // Trace: the first 404 sets tries to 1 and waits one second; a second 404 sets tries to 2
        // and ends the loop without waiting. Any other host code, or any other exception, sets the
        // error and stops at once.
        while (tries < 2) {
            try {
                // Only the read runs on the IO dispatcher. Parsing and all state writes happen
                // back in the effect's context, where Compose state can be changed safely.
                val raw = withContext(Dispatchers.IO) { readRawForm(client, path) }
                applyPayload(raw, path, heThong, system, title, fields, text, picked, otherText, flags)
                // Runs only after applyPayload has set fields, so drafts and autofill act on the
                // fields that were just parsed.
                loadDraftAndAutofill(mockMode, path, ctx, undo, fields, system, client, flags, otherText, picked, text, scope, draftJob)
                return@LaunchedEffect
            } catch (e: HostClient.HostException) {
                if (e.code != 404) {
                    error.value = "Không mở được form: ${e.message}"
                    return@LaunchedEffect
                }
                line404 = e.message
                tries++
                if (tries < 2) delay(1_000L)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = "Không mở được form: ${e.message}"
                return@LaunchedEffect
            }
        }
        // Reached only after two 404s. The path is marked gone, and a later successful
        // applyPayload for the same path clears the mark again.
        ViewerCenter.markGone(path)
        // A system (pairing) form that has vanished shows a toast and closes itself. A normal form
        // stays open and shows the not-found message.
        if (heThong) {
            // Yêu cầu ghép nối không còn: báo rồi đóng.
            AppToast.show("Yêu cầu ghép nối đã hết")
            onDone()
            ViewerCenter.closePath(path)
        } else {
            // The saved 404 text, if any, goes on a new line under the message; with no text the
            // suffix is empty.
            val note = line404?.let { "\n" + it } ?: ""
            error.value = "Không tìm thấy tệp form trên máy.$note"
        }
    }

    DisposableEffect(path) {
        // Keyed on path like the load effect. It receives the state maps and the pending draft
        // job, and the value it returns serves as this effect's dispose result.
        JsonfFormContentDisposable(mockMode, client, path, text, draftJob, fields, system, picked, otherText, flags)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0B0D)), contentAlignment = Alignment.TopStart) {
        val errMsg = error.value
        // The full-screen error replaces the form only while no fields are loaded. Once fields
        // exist, errors appear inline below the last card instead.
        if (errMsg != null && fields.value.isEmpty()) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("⚠", color = AgsColors.orange, fontSize = 34.sp)
                Text(errMsg, color = Sec, fontSize = 15.sp)
            }
        } else if (fields.value.isEmpty()) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).size(28.dp),
                color = Color.White, strokeWidth = 2.dp,
            )
        } else {
            val keyboardPx = LocalKeyboardPx.current
            val root = LocalView.current
            // Đáy đo được của khung, dùng để tính phần bàn phím che.
            val keyboardMeasured = remember { mutableStateOf(0f) }
            // Combines the measured bottom of this frame, the root view height and the keyboard
            // height from LocalKeyboardPx. The result is turned into dp and used as bottom
            // padding, which lifts the form and its buttons above the keyboard.
            val overlapPx = KeyboardOverlap.px(keyboardMeasured.value, root.rootView.height, keyboardPx)
            val density = LocalDensity.current
            // Phần bàn phím che được cộng vào lề dưới.
            val imeBottom = with(density) { overlapPx.toDp() }
            val scrollState = rememberScrollState()
            // Khi bàn phím mở, lề cuộn thêm ít nhất 72dp.
            val scrollBottom = if (imeBottom > 0.dp) {
                val shortfallPx = FormKeyboard.shortfall(
                    scrollState.value.toFloat(),
                    with(density) { 120.dp.toPx() },
                    scrollState.maxValue.toFloat(),
                )
                maxOf(72.dp, with(density) { shortfallPx.toDp() })
            } else 0.dp
            Column(
                modifier = Modifier.fillMaxSize().androidx_measureBottom { keyboardMeasured.value = it }.padding(bottom = imeBottom),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(scrollState)
                        .padding(14.dp)
                        .padding(bottom = scrollBottom),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    val titleText = title.value
                    if (titleText.isNotEmpty()) {
                        Text(titleText, fontSize = 28.sp, color = Color.White,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold)
                    }
                    // Điều kiện hiện đọc qua JsonfLogic.
                    val visibleFields = fields.value
                    // Recomputed from all four maps on every recomposition, so show_if conditions
                    // follow each keystroke and each toggle.
                    val values = formValues(text, picked, otherText, flags, fields.value, system.value)
                    val visibleNames = JsonfLogic.visibleNames(visibleFields, values)
                    // Removes type "hidden", every field whose name JsonfLogic.visibleNames did
                    // not return, and html fields that FormHtmlPolicy puts in Hidden mode. In the
                    // demo spec, "chi" appears only while "Xanh" is picked for "mau".
                    val shown = visibleFields.filter {
                        it.type != "hidden" && it.name in visibleNames &&
                            // Trường html ở chế độ Hidden không hiện.
                            (it.type != "html" ||
                             FormHtmlPolicy.mode(it.rawHtml, it.htmlText, 0) != FormHtmlPolicy.Mode.Hidden)
                    }
                    shown.forEachIndexed { i, f ->
                        // Đường kẻ giữa các trường; trường đầu không có khi không có tiêu đề.
                        if (i > 0 || titleText.isNotEmpty()) {
                            Box(
                                modifier = Modifier.fillMaxWidth().height(0.5.dp)
                                    .background(Color.White.copy(alpha = 0.15f)),
                            )
                        }
                        if (f.isMedia) {
                            // Số trường html hiện bằng web đứng trước.
                            val shownMedia = shown.take(i).count {
                                it.type == "html" &&
                                    FormHtmlPolicy.mode(it.rawHtml, it.htmlText, 0) == FormHtmlPolicy.Mode.Web
                            }
                            MediaCard(f, session, target, path, shownMedia)
                            // Media fields end their iteration here, so they get no question
                            // number and no FieldCard.
                            return@forEachIndexed
                        }
                        // Số thứ tự chỉ đếm các trường không phải media.
                        val orderNumber = shown.take(i).count { !it.isMedia } + 1
                        // Each action object below receives this wrapper rather than the field
                        // itself, as the ShownFormRow doc describes.
                        val row = ShownFormRow(f)
                        FieldCard(
                            f, orderNumber, system.value, session, target, path,
                            text, picked, otherText, flags, undo, playingCard.value,
                            onPlaying = PlayingCardSetter(playingCard),
                            onToggle = OptionToggler(row, picked, haptic, undo, mockMode, scope, fields, system, draftJob, text, otherText, flags, client, path),
                            onTouched = TouchedAction(row, undo),
                            onDraft = draft,
                            // Giữ giá trị cũ để hoàn tác.
                            onApply = UndoRecorder(undo, row, text, picked, otherText, haptic, mockMode, scope, fields, system, draftJob, flags, client, path),
                            onRevert = UndoRestorer(undo, row, text, picked, otherText, mockMode, scope, fields, system, draftJob, flags, client, path),
                            onExpand = FullEditOpener(row, fullEdit),
                        )
                    }
                    // Shows inline validation errors, save failures, the "saved but not sent" note
                    // and the mock confirmation underneath the fields.
                    error.value?.let {
                        Text(it, color = AgsColors.orange, fontSize = 13.sp)
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .heightIn(min = 48.dp)
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(24.dp))
                        .background(Color.White.copy(alpha = 0.09f))
                        .border(1.dp, Color.White.copy(alpha = 0.12f),
                            androidx.compose.foundation.shape.RoundedCornerShape(24.dp))
                        .alpha(if (busy.value) 0.6f else 1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Box(
                        modifier = (if (system.value) Modifier.weight(1f) else Modifier.width(88.dp))
                            .heightIn(min = 48.dp)
                            .clickable(enabled = !busy.value) {
                                // Save only: validates and writes, then closes only in system
                                // mode.
                                jsonfFormContentSave(flags, text, scope, system, haptic, error, picked, otherText, fields, busy, mockMode, onSendAgent, path, conv, ctx, session, target, onDone, client, send = false)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (busy.value) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("Lưu", fontSize = 17.sp, color = Color.White,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                        }
                    }
                    if (!system.value) {
                        Box(
                            modifier = Modifier.width(1.dp).height(48.dp).background(Color.White.copy(alpha = 0.12f)),
                        )
                        // Nút lưu rồi gửi cho agent.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            KeyBody(
                                accent = true,
                                on = false,
                                widthMin = 0.dp,
                                fixedWidth = false,
                                onClick = { if (!busy.value) jsonfFormContentSave(flags, text, scope, system, haptic, error, picked, otherText, fields, busy, mockMode, onSendAgent, path, conv, ctx, session, target, onDone, client, send = true) },
                                height = 48.dp,
                            ) {
                                Text("Gửi", fontSize = 17.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }
    }

    // Trình soạn toàn màn cho một ô.
    fullEdit.value?.let { (key, title) ->
        val isOther = key.startsWith("khac:")
        val refKey = if (isOther) key.removePrefix("khac:") else key
        FormFullEditor(
            title = title,
            value = (if (isOther) otherText[refKey] else text[refKey]).orEmpty(),
            onChange = { onTextChanged(isOther, otherText, refKey, text, undo, mockMode, scope, fields, system, draftJob, picked, flags, client, path, it) },
            onClose = { fullEdit.value = null },
        )
    }
}

/**
 * Gathers the current answers into one name-to-value map through JsonfLogic.values. The same map
 * feeds visibility, draft bodies and the final save.
 */
internal fun formValues(
    text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>,
    otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
    fields: List<FormField>,
    heThong: Boolean,
): Map<String, Any?> = JsonfLogic.values(fields, text, picked, otherText, flags, heThong)

/** Lưu nháp (debounce). */
internal fun saveDraft(
    mockMode: Boolean, scope: CoroutineScope, client: HostClient, path: String, heThong: Boolean,
    fields: List<FormField>, text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>, otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
    draftJob: Job?, setDraftJob: (Job?) -> Unit, immediate: Boolean,
) {
    // Nothing is saved when JsonfLogic.shouldSaveDraft refuses (it gets whether any fields exist
    // and the system flag) or in mock mode, so these cases make no host calls.
    if (!JsonfLogic.shouldSaveDraft(fields.isNotEmpty(), heThong) || mockMode) return
    // Cancelling the previous job first means only the latest call can write. For example, five
    // quick edits within 500ms produce a single draft save.
    draftJob?.cancel()
    // The body is taken from the current state now, before the delay, so the job writes a snapshot
    // from call time. List values are wrapped as JSONArray.
    val body = JSONObject(formValues(text, picked, otherText, flags, fields, heThong)
        .mapValues { (_, v) -> if (v is List<*>) JSONArray(v) else v }).toString()
    val job = scope.launch {
        // immediate skips the 500ms wait; otherwise the write waits and can still be cancelled by
        // the next call.
        if (!immediate) delay(500)
        try {
            withContext(Dispatchers.IO) { client.formDraftSave(path, body) }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by a newer draft ends the job instead of being
            // swallowed by the catch below.
            throw e
        } catch (e: Exception) {
            // A failed draft save is dropped; the next edit saves again.
        }
    }
    // Stored so the next call to saveDraft can cancel this job if it is still waiting.
    setDraftJob(job)
}

/** Đổ giá trị đã lưu vào form. */
internal fun fillForm(
    fields: List<FormField>,
    data: Map<String, Any?>,
    text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>,
    otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
) {
    // Only fields with a non-null entry in data are touched. Fields without one keep whatever
    // value the maps already hold.
    for (f in fields) {
        val v = data[f.name] ?: continue
        when {
            // A flag accepts a Boolean or the exact string "true". Any other value, such as "yes"
            // or 1, becomes false.
            f.isFlag -> flags[f.name] = (v as? Boolean) ?: (v.toString() == "true")
            f.isChoice -> {
                val labels = f.options.map { it.label }.toSet()
                // A saved choice can be a List, a JSONArray or a single String. Any other type,
                // such as a number, gives an empty list and therefore an empty selection.
                val vals = when (v) {
                    is List<*> -> v.map { "$it" }
                    is JSONArray -> (0 until v.length()).map { v.get(it).toString() }
                    is String -> listOf(v)
                    else -> emptyList()
                }
                val keep = HashSet<String>()
                for (x in vals) if (x.isNotEmpty()) {
                    // A value that matches no option label goes to Other. Example: options [Xanh,
                    // Đỏ] and saved ["Xanh", "Tím"] give picked {Xanh, __khac__} and other text
                    // "Tím". With several unknown values, the last one wins.
                    if (x in labels) keep.add(x) else { keep.add("__khac__"); otherText[f.name] = x }
                }
                // Replaces the field's previous selection instead of merging with it. Empty
                // strings are skipped, so a saved empty list clears the field.
                picked[f.name] = keep
            }
            else -> text[f.name] = if (v is String) v else "$v"
        }
    }
}

/** Mặc định của một trường chưa nhập, theo loại. */
internal fun putDefault(
    f: FormField,
    picked: SnapshotStateMap<String, Set<String>>,
    text: SnapshotStateMap<String, String>,
) {
    // A choice field gets the set from JsonfLogic.suggestedPick; any other field gets its suggest
    // text, or the empty string when there is none.
    if (f.isChoice) picked[f.name] = JsonfLogic.suggestedPick(f) else text[f.name] = f.suggestText.orEmpty()
}

/** Áp spec nhận được vào form. */
private fun applyPayload(
    json: String, path: String, heThong: Boolean,
    system: MutableState<Boolean>, title: MutableState<String>,
    fields: MutableState<List<FormField>>,
    text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>, otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
) {
    // A malformed payload makes JSONObject throw. In the host path, that exception is caught by
    // the load loop and shown as an open error.
    val p = JSONObject(json)
    // A payload without a "spec" object is treated as an empty spec instead of failing.
    val spec = p.optJSONObject("spec") ?: JSONObject()
    // Clears any gone mark the load loop left for this path, because the form was just read
    // successfully.
    ViewerCenter.clearGone(path)
    // System mode is on if the caller asked for it or the spec sets he_thong; the spec cannot turn
    // it off.
    system.value = heThong || spec.optBoolean("he_thong", false)
    // A missing or JSON-null title gives an empty string, which hides the heading and the divider
    // above the first field.
    title.value = if (spec.has("title") && spec.isNull("title").not()) spec.optString("title") else ""
    // A non-empty title is also published to ViewerCenter under the "remote:" key for this path.
    if (title.value.isNotEmpty()) ViewerCenter.updateTitle("remote:$path", title.value)

    val parsed = JsonfLogic.parseFields(spec)
    fields.value = parsed
    val data = mutableMapOf<String, Any?>()
    // Chế độ hệ thống: không đổ lại giá trị đã lưu của trường "ma".
    for (f in parsed) if (!(system.value && f.name == "ma")) if (f.saved != null) data[f.name] = f.saved
    // Removes JSON nulls as well as Kotlin nulls, so fillForm never sees JSONObject.NULL and
    // leaves those fields as they are.
    data.entries.removeAll { (_, v) -> v == null || v == JSONObject.NULL }
    fillForm(fields.value, data, text, picked, otherText, flags)
}

/** Lưu form: kiểm tra, dựng JSON, ghi trên IO rồi gửi cho agent nếu cần. */
private fun jsonfFormContentSave(
    flags: SnapshotStateMap<String, Boolean>,
    text: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    system: MutableState<Boolean>,
    haptic: HapticFeedback,
    error: MutableState<String?>,
    picked: SnapshotStateMap<String, Set<String>>,
    otherText: SnapshotStateMap<String, String>,
    fields: MutableState<List<FormField>>,
    busy: MutableState<Boolean>,
    mockMode: Boolean,
    onSendAgent: (String) -> Boolean,
    path: String,
    conv: String?,
    ctx: Context,
    session: AGSSession,
    target: ConvTarget,
    onDone: () -> Unit,
    client: HostClient,
    send: Boolean,
) {
    // JsonfLogic.effectiveSend combines the requested send with system mode, so the same function
    // serves both the Save and the Send buttons.
    val effectiveSend = JsonfLogic.effectiveSend(send, system.value)
    // System mode first checks the flags and the "ma" code. On an error it shows the message with
    // a long-press haptic and returns before any network call.
    JsonfLogic.systemSaveError(system.value, flags, text["ma"].orEmpty())?.let {
        error.value = it
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        return
    }
    val formValues = formValues(text, picked, otherText, flags, fields.value, system.value)
    // The visible names are computed from the same values and passed to firstMissing together with
    // the system flag.
    val visible = JsonfLogic.visibleNames(fields.value, formValues)
    val data = JsonfLogic.dataForSave(fields.value, formValues)
    // On the first missing required field, the message names its plain label and nothing is
    // written.
    JsonfLogic.firstMissing(fields.value, data, visible, system.value)?.let {
        error.value = "Chưa trả lời câu bắt buộc: ${JsonfLogic.labelPlain(it.label)}"
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        return
    }
    // Set before the coroutine starts so the button row dims at once. The finally block always
    // clears it, whether the save succeeded, failed or was cancelled.
    busy.value = true
    error.value = null
    /** Cấu trúc → đúng dạng API (JSON array). */
    val persisted = org.json.JSONObject()
    data.forEach { (k, v) ->
        persisted.put(
            k,
            when (v) {
                // Null becomes JSONObject.NULL because org.json's put with a null value removes
                // the key, which would drop the field from the saved body.
                null -> org.json.JSONObject.NULL
                is List<*> -> org.json.JSONArray(v)
                else -> v
            },
        )
    }
    val dataJson = persisted.toString()
    if (system.value) {
        // The typed code is cleared right after serialization. dataJson already contains it, so
        // the request still sends the code, while the field starts empty on the next attempt.
        text.remove("ma")
    }

    /** Chỉ gửi / đóng form sau khi lưu xong. */
    scope.launch {
        try {
            // Mock mode skips only the network write; the haptic, the send and the close logic
            // below still run.
            if (!mockMode) {
                withContext(Dispatchers.IO) {
                    client.formSave(path, dataJson)
                }
            }
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            if (effectiveSend) {
                // onSendAgent returns false when the message could not be delivered. The form has
                // already been saved, so the error says only the sending failed and the screen
                // stays open.
                if (onSendAgent(JsonfLogic.sendText(path))) {
                    if (!mockMode && !conv.isNullOrEmpty()) {
                        // The close is reported to UIQueueSync only for a real host that has a
                        // conversation id.
                        UIQueueSync.reportClose(ctx, session, target, conv, path)
                    }
                    ViewerCenter.closePath(path)
                    onDone()
                } else {
                    error.value =
                        "Đã lưu form, nhưng chưa gửi được cho agent: cuộc chat chưa chạy."
                }
            } else if (system.value) {
                /** Save-only tab hệ thống → vẫn đóng. */
                onDone()
                ViewerCenter.closePath(path)
            } else if (mockMode) {
                error.value = "Mock: đã lưu"
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            // System mode shows the exception message as it is; other forms prefix it with a
            // "could not save" note.
            error.value = if (system.value) e.message else "Không lưu được: ${e.message}"
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        } finally {
            busy.value = false
        }
    }
}

private fun areaBottomValue(
    areaBottom: MutableState<Float>,
): Float = areaBottom.value

private fun setAreaBottomValue(
    areaBottom: MutableState<Float>,
    value: Float,
) {
    areaBottom.value = value
}

private fun toggleOption(
    f: FormField,
    picked: SnapshotStateMap<String, Set<String>>,
    haptic: HapticFeedback,
    undo: SnapshotStateMap<String, UndoState>,
    mockMode: Boolean,
    scope: CoroutineScope,
    fields: MutableState<List<FormField>>,
    system: MutableState<Boolean>,
    draftJob: MutableState<Job?>,
    text: SnapshotStateMap<String, String>,
    otherText: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
    client: HostClient,
    path: String,
    opt: String,
) {
    toggle(
        picked, haptic, undo, mockMode, scope, fields, system,
        draftJob, text, otherText, flags, client, path, f, opt,
    )
}

private fun touchField(
    f: FormField,
    undo: SnapshotStateMap<String, UndoState>,
) {
    touched(undo, f)
}

/** Khôi phục giá trị trước lần xoá gần nhất rồi lưu nháp. */
private fun undoField(
    undo: SnapshotStateMap<String, UndoState>,
    f: FormField,
    text: SnapshotStateMap<String, String>,
    picked: SnapshotStateMap<String, Set<String>>,
    otherText: SnapshotStateMap<String, String>,
    mockMode: Boolean,
    scope: CoroutineScope,
    fields: MutableState<List<FormField>>,
    system: MutableState<Boolean>,
    draftJob: MutableState<Job?>,
    flags: SnapshotStateMap<String, Boolean>,
    client: HostClient,
    path: String,
) {
    // With no undo entry for the field there is nothing to restore, so no draft is saved either.
    val u = undo[f.name] ?: return
    val oldText = u.text
    // A null in the snapshot means the field had no entry before the suggestion was applied, so
    // the entry is removed instead of being set to empty. The same rule applies to picked and
    // otherText below.
    if (oldText != null) text[f.name] = oldText else text.remove(f.name)
    val oldPicked = u.picked
    if (oldPicked != null) picked[f.name] = oldPicked else picked.remove(f.name)
    val oldOther = u.other
    if (oldOther != null) otherText[f.name] = oldOther else otherText.remove(f.name)
    // Dropping the entry turns the revert button back into OK for this field.
    undo.remove(f.name)
    // Saves a draft with true, while the typing path below passes false.
    DraftSaver(mockMode, scope, fields, system, draftJob, text, picked, otherText, flags, client, path)(true)
}

private fun onTextChanged(
    isOther: Boolean,
    otherText: SnapshotStateMap<String, String>,
    name: String,
    text: SnapshotStateMap<String, String>,
    undo: SnapshotStateMap<String, UndoState>,
    mockMode: Boolean,
    scope: CoroutineScope,
    fields: MutableState<List<FormField>>,
    system: MutableState<Boolean>,
    draftJob: MutableState<Job?>,
    picked: SnapshotStateMap<String, Set<String>>,
    flags: SnapshotStateMap<String, Boolean>,
    client: HostClient,
    path: String,
    v: String,
) {
    (if (isOther) otherText else text)[name] = v
    // Manual typing discards the suggestion snapshot, so a later revert cannot overwrite what the
    // user wrote.
    undo.remove(name)
    DraftSaver(mockMode, scope, fields, system, draftJob, text, picked, otherText, flags, client, path)(false)
}

/** Lưu nháp ngay lúc rời màn. */
internal fun saveDraftOnLeave(
    job: kotlinx.coroutines.Job?,
    fields: List<FormField>,
    system: Boolean,
    mock: Boolean,
    client: com.selvalio.ags.net.HostClient,
    path: String,
    valuesSnapshot: () -> Map<String, Any?>,
) {
    // Uses the same guards as saveDraft: no fields, a refusal from shouldSaveDraft or mock mode
    // means nothing is written.
    if (!JsonfLogic.shouldSaveDraft(fields.isNotEmpty(), system) || mock) return
    job?.cancel() // bỏ lần lưu nháp đang chờ, dữ liệu sắp lưu đè lên rồi
    // The snapshot is taken on the calling thread before the background thread starts, so the
    // state maps are read there and not from the worker.
    val advanced = valuesSnapshot()
    val dataJson = org.json.JSONObject(advanced.mapValues { (_, v) ->
        if (v is List<*>) org.json.JSONArray(v) else v
    }).toString()
    // A plain thread is not tied to any coroutine scope, so the write still runs after the
    // screen's scope has been cancelled. runCatching swallows any failure.
    Thread { runCatching { client.formDraftSave(path, dataJson) } }.start()
}

/** A field shown on the form; the card actions read their field through it. */
internal class ShownFormRow(val f: FormField)

// FieldCard draws one form field: its label, the Agent suggestion row and its answer
// controls (switch, gallery, choices, code or text input).
@Composable
private fun FieldCard(
    f: FormField, index: Int, system: Boolean, session: AGSSession, target: ConvTarget,
    formPath: String,
    text: MutableMap<String, String>, picked: Map<String, Set<String>>,
    otherText: MutableMap<String, String>, flags: MutableMap<String, Boolean>,
    undo: Map<String, UndoState>, playingCard: String?,
    onPlaying: (String?) -> Unit, onToggle: (String) -> Unit,
    onTouched: () -> Unit, onDraft: (Boolean) -> Unit,
    onApply: () -> Unit, onRevert: () -> Unit, onExpand: (String) -> Unit,
) {
	val haptic = LocalHapticFeedback.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("CÂU $index", color = Sec, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(labelOf(f), color = Color.White, fontSize = 20.sp,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)

        // Agent suggestion row: OK applies the suggestion, "Hoàn tác" reverts an applied one.
        if (!system && (f.suggestions.isNotEmpty() || (f.isGallery && f.gallery.any { it.suggest }))) {
            // For a gallery, the shown suggestion is the labels of its suggested options, not
            // f.suggestions.
            val list = if (f.isGallery) f.gallery.filter { it.suggest }.map { it.label }
                       else f.suggestions
            // Present in undo means a suggestion was applied and not yet replaced by manual input,
            // so the button offers a revert instead of OK.
            val canUndo = f.name in undo
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(if (canUndo) "Hoàn tác" else "OK",
                    modifier = Modifier.clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                        .border(1.dp, AgsColors.blue, androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                        .clickable { if (canUndo) onRevert() else onApply() }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    color = AgsColors.blue, fontSize = 13.sp)
                // Only choice fields show the suggested values after the caption; text fields show
                // the bare caption.
                Text("Agent gợi ý" + if (f.isChoice)
                        " \"%s\"".format(JsonfLogic.suggestShown(list)) else "",
                    color = Sec, fontSize = 13.sp, maxLines = 2)
            }
        }

        when {
            f.isFlag -> Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing flag is shown as off. Each toggle writes the flag, saves a draft with
                // true and plays a light haptic.
                Switch(checked = flags[f.name] ?: false,
                    onCheckedChange = { flags[f.name] = it
                        onDraft(true)
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) })
            }

            f.isGallery -> GalleryView(f, picked[f.name] ?: emptySet(), session, target, formPath, playingCard, onPlaying, onToggle)

            f.isChoice -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The Other row is added after the spec's options except in system mode. Its key
                // "__khac__" is the marker that fillForm and the picked map use.
                val ks = f.options.map { it.label } + (if (system) emptyList() else listOf("__khac__"))
                ks.forEach { k ->
                    val sel = picked[f.name]?.contains(k) == true
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp)
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                            .background(if (sel) AgsColors.blue.copy(alpha = 0.16f) else Fill)
                            .clickable { onToggle(k) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Icon(when {
                            // Icon choice follows the spec type: "checkbox" shows boxes, and every
                            // other choice type, including "select", shows radio circles.
                            f.type == "checkbox" && sel -> Icons.Filled.CheckBox
                            f.type == "checkbox"        -> Icons.Filled.CheckBoxOutlineBlank
                            sel                          -> Icons.Filled.RadioButtonChecked
                            else                         -> Icons.Filled.RadioButtonUnchecked
                        }, null, Modifier.size(22.dp), tint = if (sel) AgsColors.blue else Sec)
                        Text(if (k == "__khac__") "Khác…" else k, color = Sec, fontSize = 15.sp)
                    }
                    // The Other text input appears only while Other is selected. Typing writes
                    // otherText, marks the field touched and saves a draft with true.
                    if (k == "__khac__" && sel) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            FormTextField(
                                otherText[f.name] ?: "",
                                { otherText[f.name] = it; onTouched(); onDraft(true) },
                                "Ghi câu trả lời khác…", true, true, modifier = Modifier.weight(1f)
                            )
                            ExpandButton { onExpand(f.name) }
                        }
                    }
                }
            }

            system && f.name == "ma" -> {
                val v = text["ma"] ?: ""
                // Every keystroke is passed through JsonfLogic.code5 before it is stored, so the
                // field holds only what that filter lets through.
                BasicTextField(value = v, onValueChange = { text["ma"] = JsonfLogic.code5(it) },
                    modifier = Modifier
                        // bringWhenFocused: lùi ô nhập lên khi focus.
                        .bringWhenFocused()
                        .fillMaxWidth()
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                        .background(Fill).padding(12.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 24.sp, fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                    decorationBox = { inner ->
                        if (text["ma"].isNullOrEmpty()) {
                            Text("5 số", color = Sec, fontSize = 24.sp)
                        }
                        inner()
                    })
            }

            else -> InputField(f, text[f.name] ?: "", { v ->
                text[f.name] = v
                onTouched()
                // An emptied text block is not reported as a draft.
                onDraft(!f.isTextBlock || v.isNotEmpty())
            }, { onExpand(f.name) }, { onDraft(true) })
        }
    }
}

@Composable
private fun ExpandButton(onClick: () -> Unit) = Box(Modifier.size(36.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
    Text("⤢", color = Sec, fontSize = 18.sp)
}

/**
 * Textfield dùng chung. [autoGrow]: đổi chiều cao theo [FormKeyboard.areaHeight] theo số
 * dòng đã gõ. [password] bật ẩn ký tự, [keyboard] đổi bàn phím (số/link/...).
 */
@Composable private fun FormTextField(value: String, onChange: (String)->Unit, placeholder: String, multiline: Boolean = false, autoGrow: Boolean = false, password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text, modifier: Modifier = Modifier) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Converts the 20sp line height and 20dp of vertical inset to pixels, because
    // FormKeyboard.areaHeight works in pixels.
    val lineHeightPx = with(density) { 20.sp.toPx() }
    val insetPx = with(density) { 20.dp.toPx() } // padding 10dp ×2
    val heightDp = if (autoGrow && multiline) {
        // Lines are counted by newline characters, not by wrapping. Example: "a\nb\nc" counts 3
        // lines and asks areaHeight for 3 × line height + inset.
        val lines = (value.split('\n').size).coerceAtLeast(1)
        FormKeyboard.areaHeight(lines * lineHeightPx + insetPx, lineHeightPx, insetPx)
    } else null
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.then(heightDp?.let { Modifier.height(with(density) { it.height.toDp() }) } ?: Modifier).bringWhenFocused().fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)).border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(8.dp)).padding(10.dp),
        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
        singleLine = !multiline,
        maxLines = if (autoGrow && multiline) 6 else if (multiline) Int.MAX_VALUE else 1,
        minLines = if (multiline && !autoGrow) 3 else 1,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        cursorBrush = SolidColor(Color.White),
        decorationBox = { inner -> if (value.isEmpty() && placeholder.isNotEmpty()) Text(placeholder, color = Sec.copy(alpha = 0.7f), fontSize = 16.sp); inner() },
    )
}

@Composable
private fun InputField(
    f: FormField,
    value: String,
    onChange: (String) -> Unit,
    onExpand: () -> Unit,
    onCommit: () -> Unit,
) {
    val ctx = LocalContext.current
    when (f.type) {
        "textarea" -> Row(verticalAlignment = Alignment.Top) {
            FormTextField(value, onChange, "", multiline = true, autoGrow = true, modifier = Modifier.weight(1f))
            ExpandButton(onExpand)
        }
        "password" -> FormTextField(value, onChange, "", password = true)
        // Ngày/giờ: chạm để mở DatePicker/TimePicker, lưu dạng yyyy-MM-dd | HH:mm.
        "date", "time" -> {
            val isDate = f.type == "date"
            val fmt = if (isDate) "yyyy-MM-dd" else "HH:mm"
            // Locale.US keeps ASCII digits and a fixed pattern whatever the device language, so
            // stored values are "yyyy-MM-dd" or "HH:mm".
            val sdf = SimpleDateFormat(fmt, Locale.US)
            // An empty value shows a pick prompt in grey; a set value shows the stored string in
            // white.
            val shown = if (value.isEmpty()) (if (isDate) "Chọn ngày" else "Chọn giờ") else value
            Text(
                shown,
                color = if (value.isEmpty()) Sec else Color.White,
                fontSize = 16.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Fill)
                    .clickable {
                        val cal = Calendar.getInstance()
                        // An empty or unparsable value leaves the calendar at the current moment,
                        // so the picker opens on today or now.
                        runCatching { sdf.parse(value)?.let { cal.time = it } }
                        if (isDate) {
                            DatePickerDialog(ctx, { _, y, m, d ->
                                val c = Calendar.getInstance().apply { set(y, m, d) }
                                // onChange runs before onCommit, so the draft saved by onCommit
                                // already holds the new date.
                                onChange(sdf.format(c.time)); onCommit()
                            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
                        } else {
                            TimePickerDialog(ctx, { _, h, mi ->
                                onChange(String.format(Locale.US, "%02d:%02d", h, mi)); onCommit()
                            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Loại trường → kiểu bàn phím tương ứng.
            val kb = when (f.type) { "number" -> KeyboardType.Decimal; "tel" -> KeyboardType.Phone; "email" -> KeyboardType.Email; "url" -> KeyboardType.Uri; else -> KeyboardType.Text }
            FormTextField(value, onChange, "", keyboard = kb, modifier = Modifier.weight(1f))
            ExpandButton(onExpand)
        }
    }
}

/** Báo mép dưới của phần tử (tọa độ cửa sổ) mỗi khi bố cục thay đổi. */
private fun Modifier.androidx_measureBottom(onBottom: (Float) -> Unit): Modifier =
    onGloballyPositioned { onBottom(it.boundsInWindow().bottom) }

/** Scrolls the element into view whenever it gains focus. */
private fun Modifier.bringWhenFocused(): Modifier = composed {
    // composed gives each element its own requester and coroutine scope, so each focused field
    // scrolls only itself into view.
    val req = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    this.androidx_bring(req).onFocusChanged {
        if (it.isFocused) {
            // bringIntoView is a suspend call, so it is launched rather than run in the focus
            // callback.
            scope.launch { req.bringIntoView() }
        }
    }
}

private fun Modifier.androidx_bring(r: BringIntoViewRequester): Modifier = bringIntoViewRequester(r)

/** Full-screen dialog for editing a single text value, with a close bar on top. */
@Composable
private fun FormFullEditor(
    title: String,
    value: String,
    onChange: (String) -> Unit,
    onClose: () -> Unit,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Sets the dialog's bars to black so they match the black editor surface.
        DarkDialogBars(0xFF000000.toInt())
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .dialogStatusPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.CloseFullscreen,
                    contentDescription = "Thu v\u1ec1 \u00f4 nh\u1ecf",
                    modifier = Modifier
                        .size(48.dp)
                        .clickable(onClick = onClose)
                        .padding(14.dp),
                    tint = AgsColors.blue,
                )
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                // Balances the close icon so the title stays centered.
                Spacer(Modifier.size(48.dp))
            }
            val requester = remember { FocusRequester() }
            // Keyed on Unit, so focus is requested once when the dialog opens and not on every
            // keystroke.
            LaunchedEffect(Unit) {
                requester.requestFocus()
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp)
                    .focusRequester(requester),
                textStyle = TextStyle(color = Color.White, fontSize = 17.sp),
                cursorBrush = SolidColor(Color.White),
            )
        }
    }
}

/** Form-level media source ⇒ (absolute, uriOrRelative). */
fun mediaSource(src: String, formPath: String, name: String, opt: Int? = null, k: String? = null): Pair<Boolean, String>? {
    // An empty source gives null, which formImage shows as a failed image.
    if (src.isEmpty()) return null
    // A full http or https URL is returned as it is, flagged absolute, and fetchMedia later
    // downloads it directly.
    return if (src.startsWith("https://") || src.startsWith("http://")) true to src
    else {
        // Any other source becomes a host API path built from the encoded form path and field
        // name. Example: formPath "f/x.json", name "the", opt 0, k "image" gives (false,
        // "api/form/media?path=f%2Fx.json&name=the&opt=0&k=image").
        val q = StringBuilder("api/form/media?path=${URLEncoder.encode(formPath, "UTF-8")}&name=${URLEncoder.encode(name, "UTF-8")}")
        // The option index and kind are added only when both are given; otherwise the request
        // names only the field.
        if (opt != null && k != null) q.append("&opt=$opt&k=$k")
        false to q.toString()
    }
}

/** Fetch a media file (host relative or absolute URI) to a cache file. */
internal suspend fun fetchMedia(ctx: Context, session: AGSSession, target: ConvTarget, spec: Pair<Boolean, String>): File? =
    withContext(Dispatchers.IO) {
        // Any failure, from network, HTTP status or file I/O, yields null instead of throwing to
        // the caller.
        runCatching {
            // The cache file is named after the hash of the URI string. A non-empty file under
            // that name is returned with no network call, so each source is downloaded once per
            // cache.
            val f = File(ctx.cacheDir, "form-media-${spec.second.hashCode()}")
            if (f.exists() && f.length() > 0) return@runCatching f
            // Downloads go to a private temporary file that is moved into place only when complete.
            val tmp = File.createTempFile("form-media-", ".part", ctx.cacheDir)
            try {
                // A relative path goes through HostClient.download. An absolute URL is fetched
                // with the session's OkHttp client, where a non-2xx status throws before anything
                // is copied.
                if (!spec.first) {
                    HostClient(ctx, session, target).download(spec.second, tmp)
                } else session.http.client.newCall(Request.Builder().url(spec.second).get().build()).execute()
                    .use { r -> if (!r.isSuccessful) throw Exception("HTTP ${r.code}"); r.body!!.byteStream().use { i -> tmp.outputStream().use { o -> i.copyTo(o) } } }
                // If the rename fails but a non-empty cache file now exists, for example written
                // by a parallel fetch of the same source, that file is accepted instead of
                // failing.
                if (!tmp.renameTo(f) && !(f.exists() && f.length() > 0)) throw Exception("cache write failed")
            } finally {
                // Always removes the temporary file; after a successful rename it no longer exists
                // under that name.
                tmp.delete()
            }
            f
        }.getOrNull()
    }

@Composable
internal fun formImage(spec: Pair<Boolean, String>?, session: AGSSession, target: ConvTarget, retry: Int = 0): State<Pair<ImageBitmap?, Boolean>> {
    val ctx = LocalContext.current
    // produceState restarts when spec or retry changes. The value pair is (bitmap, failed): it
    // starts as (null, false), which callers show as loading.
    return produceState<Pair<ImageBitmap?, Boolean>>(initialValue = null to false, spec, retry) {
        // A null spec counts as a failure at once, so the card shows the warning instead of
        // spinning.
        if (spec == null) { value = null to true; return@produceState }
        val f = fetchMedia(ctx, session, target, spec) ?: run { value = null to true; return@produceState }
        val bm = withContext(Dispatchers.IO) { loadBitmap(f) }
        // A file that loadBitmap cannot decode reports failed = true, the same as a failed
        // download.
        value = bm to (bm == null)
    }
}


@Composable
internal fun MediaPlayerView(
    file: File,
    video: Boolean,
    autoPlay: Boolean = false,
) {
    // A video gets a 16:9 box; audio gets a 60dp strip that holds only the media controller.
    val modifier = Modifier
        .fillMaxWidth()
        .then(if (video) Modifier.aspectRatio(16f / 9f) else Modifier.height(60.dp))
        .background(Color.Black)

    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                val mc = MediaController(ctx)
                // The controller is anchored to the VideoView itself so its bar appears over the
                // player.
                mc.setAnchorView(this)
                setMediaController(mc)
                // Without autoplay, a video is moved to its first frame instead of staying black.
                setOnPreparedListener {
                    if (autoPlay) start() else if (video) seekTo(1)
                }
                // Set last, after the listener, so the prepared callback is already in place when
                // loading finishes.
                setVideoPath(file.path)
            }
        },
        modifier = modifier,
        onRelease = { it.stopPlayback() },
    )
}

// ── Inline VideoView ────────────────────────────────────────────────────────

private fun dpPx(ctx: android.content.Context, dp: Float): Int =
    android.util.TypedValue.applyDimension(
        android.util.TypedValue.COMPLEX_UNIT_DIP, dp, ctx.resources.displayMetrics
    ).toInt()

/** Walks the [android.content.ContextWrapper] chain up to the hosting Activity, or null if there is none. */
internal fun android.content.Context.findActivity(): android.app.Activity? {
    var c = this
    while (c is android.content.ContextWrapper) {
        if (c is android.app.Activity) return c
        c = c.baseContext
    }
    return null
}

/**
 * Inline local-file video with a ⛶ button; tapping the video or the button calls [onFullscreen].
 */
@Composable
private fun InlineVideoView(
    file: File,
    onFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val vm = modifier
        .fillMaxWidth()
        .aspectRatio(16f / 9f)
        .background(Color.Black)

    AndroidView(
        factory = { ctx ->
            FrameLayout(ctx).apply {
                // The VideoView is added first so it is child 0, which onRelease and update below
                // find by that index.
                val vv = VideoView(ctx)
                val mc = MediaController(ctx)
                mc.setAnchorView(vv)
                vv.setMediaController(mc)
                // Playback starts as soon as the file is prepared, because this view appears only
                // after the user pressed play.
                vv.setOnPreparedListener { vv.start() }
                // Tapping the video itself also goes to fullscreen, the same as the ⛶ button.
                vv.setOnClickListener { onFullscreen() }
                vv.setVideoPath(file.path)
                addView(vv, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT))

                // ⛶ button — top-right
                val fsBtn = TextView(ctx).apply {
                    text = "⛶"
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 16f
                    setPadding(dpPx(ctx, 10f), dpPx(ctx, 6f),
                               dpPx(ctx, 10f), dpPx(ctx, 6f))
                    background = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.OVAL
                        setColor(android.graphics.Color.argb(200, 0, 0, 0))
                    }
                    contentDescription = "Xem video toàn màn hình"
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { onFullscreen() }
                }
                addView(fsBtn, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Pins the ⛶ button to the top-right corner with 6dp margins, drawn above the
                    // video.
                    gravity = android.view.Gravity.END or android.view.Gravity.TOP
                    topMargin = dpPx(ctx, 6f); rightMargin = dpPx(ctx, 6f)
                })

                // The tag holds the path currently loaded, so update only reloads on a new file.
                tag = file.path
            }
        },
        modifier = vm,
        onRelease = { fl ->
            (fl.getChildAt(0) as? VideoView)?.stopPlayback()
        },
        update = { fl ->
            val vv = fl.getChildAt(0) as? VideoView ?: return@AndroidView
            val prev = fl.tag as? String
            if (prev != file.path) {
                fl.tag = file.path
                // A different file keeps the same view and loads the new path; the same path
                // leaves playback as it is.
                vv.setVideoPath(file.path)
            }
        },
    )
}

/**
 * Shows the video set in [FormVideoFullscreen] on a full-size black overlay; nothing is shown
 * while no file is set. Closing runs the stored onClose callback and clears the state.
 */
@Composable
fun FormVideoFullscreenHost() {
    // Nothing is composed while no file is set. The host appears as soon as a card stores a file
    // in FormVideoFullscreen.
    val f = com.selvalio.ags.ui.view.FormVideoFullscreen.file ?: return
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Closing runs the card's stored callback first, which turns the card's full flag off, and
        // then clears both shared fields.
        FullscreenVideoView(f, onClose = {
            com.selvalio.ags.ui.view.FormVideoFullscreen.onClose?.invoke()
            com.selvalio.ags.ui.view.FormVideoFullscreen.file = null
            com.selvalio.ags.ui.view.FormVideoFullscreen.onClose = null
        })
    }
}

// Fullscreen video overlay: a TextureView with a close button on top.
// The player state lives in the root view's tag and is released with the view.
@Composable
fun FullscreenVideoView(
    file: File,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { ctx: Context ->
            val root = FrameLayout(ctx)

            val tv = TextureView(ctx)
            root.addView(tv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))

            val closeBtn = TextView(ctx).apply {
                text = "✕"
                setTextColor(android.graphics.Color.argb(217, 255, 255, 255))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setPadding(dpPx(ctx, 12f), dpPx(ctx, 8f), dpPx(ctx, 12f), dpPx(ctx, 8f))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(android.graphics.Color.argb(128, 0, 0, 0))
                }
                contentDescription = "Thu nhỏ video"
                isClickable = true
                isFocusable = true
                setOnClickListener { onClose() }
            }
            root.addView(closeBtn, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.END or Gravity.TOP
                topMargin = dpPx(ctx, 16f)
                rightMargin = dpPx(ctx, 16f)
            })

            val state = FullscreenPlayerState(file.path)
            root.tag = state

            /**
             * Tạo Surface từ SurfaceTexture khi available; khởi tạo MediaPlayer
             * setDataSource(absolutePath) + setSurface + prepareAsync.
             * Khi destroyed mp.release() + surface.release().
             */
            tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                    val surface = Surface(st)
                    // Stored before the player is built so teardown can release the Surface even
                    // if MediaPlayer setup fails.
                    state.surface = surface
                    // If setDataSource fails, for example on a missing file, the player is released
                    // and mp stays null; the Surface is kept in state and is still released on teardown.
                    val p = MediaPlayer()
                    runCatching {
                        p.apply {
                            setDataSource(File(state.path).absolutePath)
                            setSurface(surface)
                            isLooping = false
                            prepareAsync()
                            setOnPreparedListener { start() }
                        }
                        // mp is assigned only when every setup call succeeded; otherwise the
                        // failed player is released and mp stays null.
                        state.mp = p
                    }.onFailure { p.release() }
                }
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit
                // Stops and releases the player and surface, then returns true, which tells
                // TextureView to release the SurfaceTexture itself. The onRelease block repeats
                // this teardown from the tag, and because mp and surface are set to null here, a
                // second pass does nothing.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    state.mp?.runCatching { stop() }
                    state.mp?.release()
                    state.mp = null
                    state.surface?.release()
                    state.surface = null
                    return true
                }
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
            }
            root
        },
        update = { },
        onRelease = { view ->
            val state = view.tag as? FullscreenPlayerState ?: return@AndroidView
            state.mp?.runCatching { stop() }
            state.mp?.release()
            state.mp = null
            state.surface?.release()
            state.surface = null
        },
        modifier = modifier.fillMaxSize().background(Color.Black),
    )
}


// Lays out the field's gallery options as a horizontal carousel or as a grid of at most two columns.
@Composable
private fun GalleryView(
    f: FormField, pickedSet: Set<String>, session: AGSSession, target: ConvTarget, formPath: String,
    playingCard: String?, onPlaying: (String?) -> Unit, onToggle: (String) -> Unit,
) {
    @Composable
    fun card(i: Int, mod: Modifier) {
        val o = f.gallery[i]
        // The key "name#index" is what playingCard holds, so exactly the card whose key matches
        // gets playing = true.
        val cardKey = "${f.name}#$i"
        GalleryCard(
            o,
            o.value in pickedSet,
            f.multi,
            mediaSource(o.image, formPath, f.name, i, "image"),
            o.video?.let { mediaSource(it, formPath, f.name, i, "video") },
            session,
            target,
            playingCard == cardKey,
            remember(onPlaying, cardKey) { { on: Boolean -> onPlaying(if (on) cardKey else null) } },
            remember(onToggle, o) { { onToggle(o.value) } },
            mod,
        )
    }

    if (f.layout == "carousel") {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            f.gallery.indices.forEach { i ->
                card(i, Modifier.width(260.dp))
            }
        }
    } else {
        // The grid has at most two columns. Example: cols 3 with 5 options gives 2 columns in rows
        // [0,1], [2,3] and [4], plus one spacer box in the last row.
        val cols = minOf(f.cols, 2)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            f.gallery.indices.chunked(cols).forEach { rowIdx ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowIdx.forEach { i ->
                        card(
                            i,
                            Modifier.weight(1f),
                        )
                    }
                    // Pad a short last row so its cards keep the column width.
                    repeat(cols - rowIdx.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Option tile for single-choice (radio) / multi-choice (checkbox) fields: an option image
 * (and a tappable video) above its label.
 */
@Composable
private fun GalleryCard(
    o: GalleryOpt, on: Boolean, multi: Boolean, image: Pair<Boolean, String>?, video: Pair<Boolean, String>?,
    session: AGSSession, target: ConvTarget, playing: Boolean, setPlaying: (Boolean) -> Unit,
    onPick: () -> Unit, modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // img is the decoded bitmap, or null while loading or after a failure; failed tells those two
    // null cases apart.
    val (img, failed) = formImage(image, session, target).value
    var full by remember { mutableStateOf(false) }
    // Fetch the video file once playback starts.
    val videoFile by produceState<File?>(null, playing, video) {
        value = if (playing && video != null) fetchMedia(ctx, session, target, video) else null
    }
    val shape = RoundedCornerShape(12.dp)

    // Debug hook: auto-play + auto-fullscreen this option's video, driven by intent extras.
    val a = ctx.findActivity()
    val debugAutoPlay = BuildConfig.DEBUG && a?.intent?.getBooleanExtra("ags.debug.formAutoPlayVideo", false) == true
    val debugAutoFullscreen = BuildConfig.DEBUG && a?.intent?.getBooleanExtra("ags.debug.formAutoFullscreen", false) == true
    // Debug builds only: with the extra set, the option whose value is "a" starts its video on
    // first composition.
    LaunchedEffect(debugAutoPlay) { if (debugAutoPlay && !playing && video != null && o.value == "a") setPlaying(true) }
    // Leaving playback also leaves fullscreen.
    LaunchedEffect(playing) { if (!playing) full = false }
    // Debug builds only: goes to fullscreen once the playing card's video file has arrived.
    LaunchedEffect(debugAutoFullscreen, playing, videoFile) { if (debugAutoFullscreen && playing && videoFile != null) full = true }
    // Hand the video to the fullscreen layer while fullscreen, clear it afterwards.
    LaunchedEffect(full, videoFile) {
        // Entering fullscreen hands the file to the shared holder and gives it a callback that
        // clears full. Leaving fullscreen clears the holder only if a file is still set, so the
        // holder is cleared once.
        if (full && videoFile != null) { FormVideoFullscreen.onClose = { full = false }; FormVideoFullscreen.file = videoFile }
        else if (!full && FormVideoFullscreen.file != null) { FormVideoFullscreen.file = null; FormVideoFullscreen.onClose = null }
    }

    // Debug hook: show a toast (or a burst of toasts) from intent extras once fullscreen.
    LaunchedEffect(full, videoFile) {
        if (!BuildConfig.DEBUG) return@LaunchedEffect
        if (full && videoFile != null) {
            // Waits 450ms after entering fullscreen, then shows the debug toast. A burst count of
            // 3 shows "(1/3)", "(2/3)" and "(3/3)" 120ms apart; a count of 1 or less shows one
            // plain toast.
            delay(450)
            val msg = a?.intent?.getStringExtra("ags.debug.toast")
            val burst = a?.intent?.getIntExtra("ags.debug.toastBurst", 0) ?: 0
            if (msg.isNullOrBlank()) return@LaunchedEffect
            if (burst <= 1) AppToast.show(msg)
            else repeat(burst) { i -> AppToast.show("$msg (${i + 1}/$burst)"); delay(120) }
        }
    }

Column(
    modifier = modifier.clip(shape)
        .background(if (on) AgsColors.blue.copy(alpha = 0.15f) else Tert)
        .border(if (on) 3.dp else 1.dp, if (on) AgsColors.blue else Sec.copy(alpha = 0.3f), shape),
) {
    if (image != null) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(Color.White.copy(alpha = 0.06f))
                .clickable(enabled = video != null && !playing) { setPlaying(true) },
            contentAlignment = Alignment.Center,
        ) {
            val file = videoFile
            // The inline player is shown only when not in fullscreen, so the same file is never
            // played in two places at once.
            if (playing && file != null && !full) {
                InlineVideoView(file, onFullscreen = { full = true })
            } else if (playing && file != null) {
                // Playing but rendered fullscreen (drawn by the overlay layer) — keep the box, no player.
                Box(Modifier.fillMaxSize())
            } else if (img != null) {
                Image(img, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else if (failed) {
                Text("⚠ Không tải được ảnh", fontSize = 11.sp, color = AgsColors.orange)
            } else {
                CircularProgressIndicator(strokeWidth = 2.dp, color = Sec, modifier = Modifier.size(22.dp))
            }
            // The play button is shown over the image until playback starts, and it starts
            // playback the same way as tapping the image.
            if (video != null && !playing) {
                Box(
                    modifier = Modifier.size(52.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)).clickable { setPlaying(true) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.PlayArrow, "Phát video ${o.label}", tint = Color.White, modifier = Modifier.size(28.dp)) }
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = if (image != null) 6.dp else 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.weight(1f).clickable(onClick = onPick),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                if (multi) { if (on) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank }
                else { if (on) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked },
                contentDescription = null, tint = if (on) AgsColors.blue else Sec, modifier = Modifier.size(20.dp),
            )
            Text(o.label, fontSize = 14.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, color = Sec, maxLines = 3)
        }
    }
}
}
