/*
 * Builds the chat prompt composer: a rounded frame holding a text field, a right-hand column that
 * ends in the send button, and, while focused, a row of toolbar keys along the bottom of the
 * frame. The caller owns the text and focus flag; the field keeps its own TextFieldValue for caret
 * and selection, and passes only text changes back up. Every size is worked out from the height
 * the parent gives, so the frame, the field and the column can shrink together. Buttons do no work
 * of their own beyond haptics, keyboard and focus; they call the host's callbacks.
 */
package com.selvalio.ags.ui.chat

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selvalio.ags.ui.agent.rememberSvgLoader

/** Cỡ chữ mặc định của ô nhập (sp). */
const val PROMPT_FONT_SP = 25.5f

/**
 * Khung soạn prompt: ô nhập, cột nút gửi bên phải và thanh công cụ trong khung khi focus.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun PromptComposer(
    value: String,
    onValueChange: (String) -> Unit,
    focused: Boolean,
    onFocusedChange: (Boolean) -> Unit,
    canSend: Boolean,
    onSend: () -> Unit,
    onMic: () -> Unit,
    onHideKeyboard: () -> Unit = {},
    onInsertPrompt: (String) -> Unit = {},
    onHistory: () -> Unit = {},
    onAttach: () -> Unit = {},
    attachEnabled: Boolean = true,
    attachHd: Boolean = false,
    attachDoc: Boolean = false,
    onAttachLong: () -> Unit = {},
    onPaste: () -> Unit = {},
    onPasteUris: (List<Uri>) -> Unit = {},
    onExpand: () -> Unit = {},
    askLabel: String? = null,        // chỉ hiện khi khung đủ chỗ
    askOn: Boolean = false,          // trạng thái bật ở ô tác động
    onToggleAsk: () -> Unit = {},
    onLines: (Int) -> Unit = {},
    /** Tăng giá trị (> 0) → yêu cầu focus cho ô nhập. */
    focusSignal: Int = 0,
    /** Cỡ chữ ô nhập. */
    fontSp: Float = PROMPT_FONT_SP,
    hasChips: Boolean = false,
    /** Bump → đưa caret về cuối. */
    caretEndSignal: Int = 0,
    /** Bật nút mic trên thanh công cụ. */
    live: Boolean = true,
    /** Tên SF Symbol cho biểu tượng ô tác động (xem askIcon). */
    askSymbol: String? = null,
    modifier: Modifier = Modifier,
) {
    // Used for the tick on expand and mic and the long-press buzz on attach.
    val haptic = LocalHapticFeedback.current
    // Nút chính ở cột phải luôn là nút gửi.
    val showMic = false

    // Remembered so the same requester stays attached to the field across recompositions;
    // focusSignal drives it below.
    val focusReq = remember { FocusRequester() }
    // Keyed on focusSignal, so each new value reruns it. Zero, the default, never requests focus.
    // runCatching drops any exception requestFocus throws, for example while the requester is not
    // yet attached.
    LaunchedEffect(focusSignal) {
        if (focusSignal > 0) runCatching { focusReq.requestFocus() }
    }
    // Shared by the clip and the border of the frame, so the border follows the clipped corners.
    val shape = RoundedCornerShape(24.dp)
    val kb = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // Chuỗi prompt chèn từ thanh công cụ.
    val pBrain = "Diễn giải lại những gì bạn hiểu để tôi xác nhận. Và dùng ags form để hỏi tôi những gì bạn chưa chắc chắn chứ không tự đoán mò"
    val pCode = "BẮT BUỘC CHẠY SKILL AGS CODE ĐỂ LÀM KỸ VIỆC NÀY"
    val pRes = "BẮT BUỘC CHẠY SKILL AGS RESEARCH ĐỂ LÀM KỸ VIỆC NÀY"
    // BoxWithConstraints exposes maxHeight, and every height limit below is derived from it.
    BoxWithConstraints(modifier) {
        // 18 dp is the frame's outer padding, 8 top plus 10 bottom, so availBox is the height left
        // for the rounded frame itself.
        val availBox = maxHeight - 18.dp
        // Chỉ hiện nút mở rộng / ô tác động khi khung đủ cao.
        val roomFull = availBox >= (if (askLabel != null) 114.dp else 79.dp)
        // Modifier order matters here. The dark fill is drawn before the padding, so it covers the
        // whole slot. Clip, border and the light fill come after the padding, so they apply to the
        // inner rounded frame only. When focused, the minimum is three lines plus 52 dp. At 25.5
        // sp that is 25.5 × 1.32 × 3 + 52 ≈ 153 dp, capped at availBox.
        Box(Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = .55f))
            .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 10.dp)
            .clip(shape)
            .border(1.dp, if (focused) Color(0xFF34C759).copy(alpha = .45f) else Color.White.copy(alpha = .12f), shape)
            .background(Color.White.copy(alpha = .09f))
            .heightIn(min = if (focused) minOf((fontSp * 1.32f * 3 + 52).dp, availBox) else 44.dp,
                max = availBox.coerceAtLeast(44.dp))) {
          // IntrinsicSize.Min makes the row as tall as its tallest child, the text field. That
          // lets the right column's fillMaxHeight match the field instead of growing without
          // limit.
          Row(Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .heightIn(min = if (focused) minOf((fontSp * 1.32f * 3 + 52).dp, availBox) else 44.dp,
                max = availBox.coerceAtLeast(44.dp)),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start) {
            // Remembered with no key, so caret and selection survive recomposition; it starts with
            // the caret at the end.
            var tfv by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
            // Đồng bộ giá trị bên ngoài vào state nội bộ, giữ caret khi đang focus.
            if (tfv.text != value) tfv = TextFieldValue(value, TextRange(if (focused) tfv.selection.end.coerceIn(0, value.length) else value.length))
            // Zero is skipped, so only a changed non-zero signal moves the caret to the end.
            LaunchedEffect(caretEndSignal) { if (caretEndSignal != 0) tfv = tfv.copy(selection = TextRange(tfv.text.length)) }
            // Caret-only or selection-only edits update tfv without calling onValueChange. Only
            // real text changes reach the caller.
            BasicTextField(
                value = tfv,
                onValueChange = { v ->
                    tfv = v
                    if (v.text != value) onValueChange(v.text)
                },
                modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = if (focused) 44.dp else 10.dp)
                .heightIn(
                    min = (fontSp * 1.32f).dp,
                    max = minOf((fontSp * 1.32f * 6).dp, (availBox - 54.dp).coerceAtLeast((fontSp * 1.32f).dp))
                )
            .focusRequester(focusReq)
            .onFocusChanged { onFocusedChange(it.isFocused) }
            // Nội dung dán có Uri (ảnh, tệp) chuyển cho host; còn lại xử lý mặc định.
            .contentReceiver { rcv ->
                val clip = rcv.clipEntry.clipData
                // Collects only clip items that carry a URI; plain-text items are skipped here.
                val uris = buildList { for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { add(it) } }
                // Returning null consumes the whole payload. So once any item has a URI, text
                // items in the same clip are not inserted either. With no URIs, rcv is returned
                // and the field's default paste runs.
                if (uris.isNotEmpty()) { onPasteUris(uris); null } else rcv
            },
            textStyle = TextStyle(color = Color.White, fontSize = fontSp.sp, lineHeight = (fontSp * 1.32f).sp),
            maxLines = if (focused) 6 else 1,
            onTextLayout = { onLines(it.lineCount) },
            cursorBrush = SolidColor(Color(0xFF34C759)),
            decorationBox = { inner -> if (value.isEmpty()) Text("Nhập prompt…", color = Color.White.copy(alpha = .25f), fontSize = fontSp.sp); inner() })
            // Cột phải: nút mở rộng, ô tác động và nút gửi.
            Box(Modifier
                .width(53.dp)
                .fillMaxHeight(),
                contentAlignment = Alignment.BottomCenter) {
                Box(Modifier
                    .align(Alignment.CenterStart)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Color.White.copy(alpha = .12f)))
                // Starts 1 dp in, past the divider drawn at the column's left edge, so the keys do
                // not cover it.
                Column(Modifier
                    .fillMaxHeight()
                    .width(53.dp)
                    .padding(start = 1.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // The expand and ask keys need focus and enough height (roomFull); otherwise
                    // the send button takes the whole column.
                    if (focused && roomFull) {
                        Box(Modifier
                            .fillMaxWidth()
                            .height(34.dp)
                            .clickable { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onExpand() }, contentAlignment = Alignment.Center) { PromptSvg("prompt-expand.svg", 16.dp, Color.White.copy(alpha = .85f), "Mở khung soạn toàn màn hình") }
                        Box(Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Color.White.copy(alpha = .12f)))
                        // The ask key appears only when askLabel is set. Its green fill is alpha
                        // .22 when askOn is true and transparent when it is false.
                        if (askLabel != null) {
                            Box(Modifier.fillMaxWidth().height(34.dp).background(Color(0xFF34C759).copy(alpha = if (askOn) .22f else 0f)).clickable(onClick = onToggleAsk), contentAlignment = Alignment.Center) {
                                // askIcon maps the symbol name to a Material icon, with a
                                // question-mark icon for null or unknown names.
                                Icon(askIcon(askSymbol), contentDescription = askLabel, modifier = Modifier.size(16.dp), tint = if (askOn) Color(0xFF34C759) else Color.White.copy(alpha = .6f))
                            }
                            Box(Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(Color.White.copy(alpha = .12f)))
                        }
                    }
                    // With showMic false, canAct equals canSend. The main button therefore calls
                    // onSend and is greyed and unclickable while canSend is false.
                    val canAct = if (showMic) live else canSend
                    // weight(1f) gives the button whatever column height the upper keys leave, and
                    // never less than 44 dp.
                    Box(Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .then(if (canAct) Modifier.background(Brush.verticalGradient(listOf(Color(0xFF8CF299), Color(0xFF2EB859)))) else Modifier.background(Color(0xFF34C759).copy(alpha = .16f)))
                        .clickable(enabled = canAct) { if (showMic) onMic() else onSend() }, contentAlignment = Alignment.Center) {
                        // Bright gradient when active; when inactive, a faint green fill with a
                        // green icon instead of black.
                        if (showMic) Icon(Icons.Default.Mic, contentDescription = "Giọng nói", modifier = Modifier.size(18.dp), tint = if (canAct) Color.Black else Color(0xFF34C759).copy(alpha = .85f))
                        else PromptSvg("prompt-send.svg", 18.dp, if (canAct) Color.Black else Color(0xFF34C759).copy(alpha = .85f), "Gửi")
                    }
                }
            }
          }
          // Read on every recomposition, so the hide-keyboard chip follows the keyboard appearing
          // and disappearing.
          val ime = WindowInsets.isImeVisible
          // Nút ẩn bàn phím khi bàn phím hiện mà ô nhập không focus.
          if (!focused && ime) Box(Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 8.dp).size(36.dp, 28.dp).clip(RoundedCornerShape(50))
              .background(Color.White.copy(alpha = .16f)).clickable { onHideKeyboard(); kb?.hide() }.semantics { contentDescription = "Ẩn bàn phím" }, contentAlignment = Alignment.Center) {
              Icon(Icons.Default.KeyboardHide, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White.copy(alpha = .9f))
          }
          // Thanh công cụ trong khung khi focus, cuộn ngang khi tràn.
          if (focused) Row(Modifier.align(Alignment.BottomStart).padding(start = 12.dp, end = 56.dp, bottom = 8.dp).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
              InPromptKeyGroup {
                  // Clearing focus makes focused false through onFocusChanged, which also removes
                  // this toolbar.
                  InPromptIcon(Icons.Default.KeyboardHide, "Ẩn bàn phím", { onHideKeyboard(); focus.clearFocus(); kb?.hide() }); InPromptSep()
                  InPromptSvg("prompt-brain.svg", "Não") { onInsertPrompt(pBrain) }; InPromptSep()
                  InPromptSvg("prompt-agscode.svg", "AGS code") { onInsertPrompt(pCode) }; InPromptSep()
                  InPromptSvg("prompt-agsresearch.svg", "AGS research") { onInsertPrompt(pRes) }; InPromptSep()
                  InPromptIcon(Icons.Default.History, "Lịch sử prompt", onHistory); InPromptSep()
                  // When attach is disabled it is only dimmed to 0.4. Clicks still register, but
                  // both handlers check attachEnabled and do nothing.
                  Box(Modifier.alpha(if (attachEnabled) 1f else 0.4f), contentAlignment = Alignment.TopStart) {
                      Box(Modifier.size(40.dp, 30.dp).combinedClickable(onClick = { if (attachEnabled) onAttach() },
                          onLongClick = { if (attachEnabled) { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onAttachLong() } }), contentAlignment = Alignment.Center) {
                          Icon(Icons.Default.AttachFile, contentDescription = "Đính kèm", modifier = Modifier.size(18.dp), tint = Color.White.copy(alpha = .9f))
                      }
                      // When the badge call returns non-null, its text is drawn as a small green
                      // tag on the attach key's top-right corner.
                      AttachFlags.badge(attachHd, attachDoc)?.let { b ->
                          Text(b,
                              Modifier.align(Alignment.TopEnd).offset(x = (-2).dp, y = 1.dp)
                                  .clip(RoundedCornerShape(3.dp)).background(Color(0xFF8CF299)).padding(horizontal = 3.dp),
                              color = Color.Black, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                      }
                  }
              }
              Spacer(Modifier.width(12.dp))
              // The separate mic key is clickable only when live is true, and greyed when it is
              // false.
              Box(Modifier.size(40.dp, 30.dp).clip(RoundedCornerShape(6.dp))
                  .then(if (live) Modifier.background(Brush.verticalGradient(listOf(Color(0xFF8CF299), Color(0xFF2EB859)))) else Modifier.background(Color(0xFF34C759).copy(alpha = .16f)))
                  .clickable(enabled = live) { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onMic() }, contentAlignment = Alignment.Center) {
                  Icon(Icons.Default.Mic, contentDescription = "Giọng nói", modifier = Modifier.size(18.dp), tint = if (live) Color.Black else Color(0xFF34C759).copy(alpha = .85f))
              }
          }
        }
    }
}

/**
 * Wraps a run of toolbar keys in one rounded, bordered pill; keys are separated by InPromptSep,
 * not by spacing.
 */
@Composable
private fun InPromptKeyGroup(content: @Composable () -> Unit) {
    Row(Modifier
        .clip(RoundedCornerShape(9.dp))
        .background(Color.White.copy(alpha = .12f))
        .border(1.dp, Color.White.copy(alpha = .16f), RoundedCornerShape(9.dp)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) { content() }
}

/**
 * 30 dp tall to match the 40 × 30 dp toolbar keys, so the separators run the full height of the
 * group.
 */
@Composable
private fun InPromptSep() {
    Box(Modifier
        .width(1.dp)
        .height(30.dp)
        .background(Color.White.copy(alpha = .16f)))
}

/**
 * Toolbar key with a Material vector: 40 × 30 dp touch area, 18 dp icon.
 */
@Composable
private fun InPromptIcon(icon: ImageVector, a11y: String, onClick: () -> Unit) {
    Box(Modifier.size(40.dp, 30.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) { Icon(icon, contentDescription = a11y, modifier = Modifier.size(18.dp), tint = Color.White.copy(alpha = .9f)) }
}

/**
 * Same 40 × 30 dp key, but with an asset SVG drawn through PromptSvg.
 */
@Composable
private fun InPromptSvg(file: String, a11y: String, onClick: () -> Unit) {
    Box(Modifier.size(40.dp, 30.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) { PromptSvg(file, 18.dp, Color.White.copy(alpha = .9f), a11y) }
}

/**
 * Loads the file from the app's assets/icons folder through Coil's AsyncImage, using the loader
 * rememberSvgLoader returns. The tint color filter recolors the image's drawn pixels, so one asset
 * works for every state color.
 */
@Composable
fun PromptSvg(file: String, size: Dp, tint: Color, desc: String? = null) {
    // Biểu tượng SVG trong assets/icons, tô màu theo tint.
    AsyncImage(model = "file:///android_asset/icons/$file", contentDescription = desc, imageLoader = rememberSvgLoader(), modifier = Modifier.size(size), colorFilter = ColorFilter.tint(tint))
}

// Ô tác động: ánh xạ tên SF Symbol sang biểu tượng Material.
fun askIcon(sf: String?): ImageVector = when (sf) {
    "text.bubble" -> Icons.Default.ChatBubbleOutline; "lightbulb.fill" -> Icons.Default.Lightbulb
    "hand.raised" -> Icons.Default.PanTool; "questionmark.circle.fill" -> Icons.Default.HelpOutline
    "brain" -> Icons.Default.Psychology; "lightbulb" -> Icons.Default.Lightbulb
    "bubble.left", "bubble.left.fill" -> Icons.Default.ChatBubbleOutline; "hand.raised.fill" -> Icons.Default.PanTool
    "questionmark.circle" -> Icons.Default.HelpOutline; "sparkles" -> Icons.Default.AutoAwesome
    else -> Icons.Default.QuestionMark
}
