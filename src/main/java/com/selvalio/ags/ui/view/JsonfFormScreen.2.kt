package com.selvalio.ags.ui.view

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
import androidx.compose.ui.graphics.Color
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
import com.selvalio.ags.ui.theme.localKeyboardPx
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Màu chữ phụ. */
private val Sec: Color = Color(0xFF8E8E93)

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
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // The client is rebuilt only when target.cacheKey changes. All form state below is keyed on
    // path, so opening another path starts from empty state.
    val client = remember(target.cacheKey) { HostClient(ctx, session, target) }
    val title = remember(path) { mutableStateOf("") }
    val fields = remember(path) { mutableStateOf(emptyList<FormField>()) }
    val text = remember(path) { mutableStateMapOf<String, String>() }
    val picked = remember(path) { mutableStateMapOf<String, Set<String>>() }
    val otherText = remember(path) { mutableStateMapOf<String, String>() }
    val flags = remember(path) { mutableStateMapOf<String, Boolean>() }
    val undo = remember(path) { mutableStateMapOf<String, UndoState>() }
    val system = remember(path) { mutableStateOf(heThong) }
    val error = remember(path) { mutableStateOf<String?>(null) }
    val busy = remember(path) { mutableStateOf(false) }
    val playingCard = remember(path) { mutableStateOf<String?>(null) }
    // Ô đang soạn toàn màn: (khoá, nhãn). Khoá "khac:<tên>" cho ô Khác.
    val fullEdit = remember(path) { mutableStateOf<Pair<String, String>?>(null) }
    // Job lưu bản nháp đang chờ.
    val draftJob = remember(path) { mutableStateOf<Job?>(null) }

    // Keyed on path: a new path cancels this load and starts over.
    LaunchedEffect(path) {
        if (mockMode) {
            // Chỉ bản debug mới đọc extra ép phiên bản host.
            val debugHostVersion =
                if (BuildConfig.DEBUG) findActivity(ctx)?.intent?.getStringExtra("ags.debug.forceHostVersion") else null
            // In mock mode a forced version blocks the demo only when the extra is present and
            // non-blank. Without it the demo always loads.
            val mockOld = !debugHostVersion.isNullOrBlank() &&
                JsonfLogic.older(debugHostVersion, "0.9.570")
            if (mockOld) {
                error.value =
                    "Máy tính đang chạy AGS ${debugHostVersion}, cần 0.9.570 trở lên mới mở được form kiểu mới. " +
                    "Cập nhật AGS trên máy tính rồi mở lại."
                return@LaunchedEffect
            }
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
            // Same order as the real load: payload first, then draft and autofill on top.
            applyPayload(path, heThong, system, title, fields, flags, otherText, picked, text, demo)
            loadDraftAndAutofill(mockMode, path, ctx, undo, fields, system, client, flags, otherText, picked, text, scope, draftJob)
            return@LaunchedEffect
        }
        // Làm mới thông tin host; lỗi được bỏ qua.
        runCatching { HostUpdateCenter.refresh(ctx, session, target) }
        val debugOldHost =
            BuildConfig.DEBUG && findActivity(ctx)?.intent?.getBooleanExtra("ags.debug.oldHost", false) == true
        // Host cũ hơn 0.9.570 không mở được form; không rõ phiên bản thì vẫn mở.
        val hostVersion = HostUpdateCenter.info(target)?.version?.takeIf { it.isNotEmpty() }
        if (hostVersion != null) {
            // The debug old-host flag takes effect only when a real version is known.
            val effective = if (debugOldHost) "0.9.100" else hostVersion
            if (JsonfLogic.older(effective, "0.9.570")) {
                error.value = "Máy tính đang chạy AGS ${effective}, cần 0.9.570 trở lên mới mở được form kiểu mới. " +
                    "Cập nhật AGS trên máy tính rồi mở lại."
                return@LaunchedEffect
            }
        }
        // Đọc tệp form; 404 được thử lại một lần sau 1 giây, lỗi khác báo ngay.
        var line404: String? = null
        var tries = 0
        // At most two attempts, and only a 404 leads to the second one. The one-second delay runs
        // only between attempts, never after the last. Any other host code or exception ends the
        // load at once with its message.
        while (tries < 2) {
            try {
                // The fetch runs on Dispatchers.IO. Payload is applied before the draft is loaded,
                // so the draft and autofill see the parsed fields.
                val raw = withContext(Dispatchers.IO) { fetchRaw(client, path) }
                applyPayload(path, heThong, system, title, fields, flags, otherText, picked, text, raw)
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
        // Reached only after both attempts returned 404. For heThong the toast shows, onDone runs,
        // then the path is closed. Otherwise the last 404 message is appended on its own line, or
        // nothing if it was null.
        ViewerCenter.markGone(path)
        if (heThong) {
            // Yêu cầu ghép nối không còn: báo rồi đóng.
            AppToast.show("Yêu cầu ghép nối đã hết")
            onDone()
            ViewerCenter.closePath(path)
        } else {
            // With no 404 message the suffix is empty, so the message ends at the full stop.
            val note = line404?.let { "\n" + it } ?: ""
            error.value = "Không tìm thấy tệp form trên máy.$note"
        }
    }

    // Runs when path changes or the screen leaves composition. It receives the same state maps the
    // load filled.
    DisposableEffect(path) {
        onDispose {
            disposeForm(mockMode, client, path, text, draftJob, fields, system, picked, otherText, flags)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0B0B0D)), contentAlignment = Alignment.TopStart) {
        val errMsg = error.value
        // The full-screen error appears only while no fields are loaded. Once fields exist, errors
        // such as a failed save show inline below the fields instead.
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
            val keyboardPx = localKeyboardPx.current
            val root = LocalView.current
            // Đáy đo được của khung, dùng để tính phần bàn phím che.
            val keyboardMeasured = remember { mutableStateOf(0f) }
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
                modifier = measureBottom(Modifier.fillMaxSize()) { keyboardMeasured.value = it }.padding(bottom = imeBottom),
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
                    val values = values(text, picked, otherText, flags, fields, system)
                    val visibleNames = JsonfLogic.visibleNames(visibleFields, values)
                    // Hidden fields are never drawn but still feed values for show_if. Html fields
                    // in Hidden mode are dropped here too.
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
                        if (f.isMedia()) {
                            // Số trường html hiện bằng web đứng trước.
                            val shownMedia = shown.take(i).count {
                                it.type == "html" &&
                                    FormHtmlPolicy.mode(it.rawHtml, it.htmlText, 0) == FormHtmlPolicy.Mode.Web
                            }
                            MediaCard(f, session, target, path, shownMedia)
                            // Media cards get no number and no save or undo callbacks.
                            return@forEachIndexed
                        }
                        // Số thứ tự chỉ đếm các trường không phải media.
                        val orderNumber = shown.take(i).count { !it.isMedia() } + 1
                        FieldCard(
                            field = f, index = orderNumber, system = system.value,
                            session = session, target = target, path = path,
                            text = text, picked = picked, otherText = otherText, flags = flags, undo = undo,
                            playingCard = playingCard.value, onPlayingCard = { playingCard.value = it },
                            onValueChange = { fieldValueChanged(f, picked, haptic, undo, mockMode, scope, fields, system, draftJob, text, otherText, flags, client, path, it) },
                            onClear = { fieldCleared(f, undo) },
                            onSave = { saveDraft(mockMode, scope, fields, system, draftJob, text, picked, otherText, flags, client, path, it) },
                            onPick = {
                                // Giữ giá trị cũ để hoàn tác.
                                undo[f.name] = UndoState(text[f.name], picked[f.name], otherText[f.name])
                                put(picked, text, f)
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                saveDraft(mockMode, scope, fields, system, draftJob, text, picked, otherText, flags, client, path, true)
                            },
                            onReset = { clearField(undo, f, text, picked, otherText, mockMode, scope, fields, system, draftJob, flags, client, path) },
                            onFullEdit = { key -> fullEdit.value = key to JsonfLogic.labelPlain(f.label) },
                        )
                    }
                    // Errors set after the fields loaded show here, below the last field.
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
                                save(flags, text, scope, system, haptic, error, picked, otherText, fields, busy, mockMode, onSendAgent, path, conv, ctx, session, target, onDone, client, viaSend = false)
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
                                andro10 = true,
                                code2x13 = false,
                                vscr = 0.dp,
                                isAi = false,
                                onKey = { if (!busy.value) save(flags, text, scope, system, haptic, error, picked, otherText, fields, busy, mockMode, onSendAgent, path, conv, ctx, session, target, onDone, client, viaSend = true) },
                                sh = 48.dp,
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
        // A "khac:" key edits the field's other-text entry, and any other key edits its main text.
        // Both use the bare field name.
        val refKey = if (isOther) key.removePrefix("khac:") else key
        FormFullEditor(
            title = title,
            value = (if (isOther) otherText[refKey] else text[refKey]).orEmpty(),
            onValueChange = { fullEditChanged(isOther, otherText, refKey, text, undo, mockMode, scope, fields, system, draftJob, picked, flags, client, path, it) },
            onDismiss = { fullEdit.value = null },
        )
    }
}
