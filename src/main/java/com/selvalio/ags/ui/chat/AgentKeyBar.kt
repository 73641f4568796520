package com.selvalio.ags.ui.chat

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.KeyboardReturn
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.KeyboardCommandKey
import androidx.compose.material.icons.filled.KeyboardDoubleArrowDown
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selvalio.ags.ui.agent.rememberSvgLoader
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Control-key bar for the terminal: digit/yes/no (selection prompts),
 * Tab/Esc/^C, arrows and backspace. Raw keys are sent as bytes through
 * [onRaw]; digits and yes/no go through [onPrompt]. Nothing is sent while
 * the bar is disabled.
 */
@Composable
fun AgentKeyBar(
    enabled: Boolean = true,
    followBottom: Boolean,
    onToggleFollow: () -> Unit,
    onRaw: (ByteArray) -> Unit,
    onPrompt: (String) -> Unit,
    onPaste: () -> Unit,
    onViewer: () -> Unit,
    onHistory: () -> Unit,
    onAttach: () -> Unit,
    onSizer: () -> Unit = {},
    onTerminalFocus: () -> Unit = {},
    onCapture: () -> Unit = {},
    onCollab: () -> Unit = {},
    collabOn: Boolean = false,
    sizerOpen: Boolean = false,
    viewerCount: Int = 0,
    heldElsewhere: Int = 0,        // > 0 shows an orange dot on the viewer key
    viewerOtherDot: Boolean = false,
    attachHd: Boolean = false,
    attachDoc: Boolean = false,
    onAttachLong: () -> Unit = {},
    gate: (() -> Unit) -> Boolean = { false },
) {
    var showCombo by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val alphaMod = if (enabled) 1f else 0.4f

    // Tab then Enter 300 ms later, as two separate raw writes. The gate may
    // take the key and call back later to retry.
    fun tabThenEnter() {
        if (!enabled) return
        // A true result means the gate has taken this key and nothing is written now. The retry
        // callback re-enters tabThenEnter, so `enabled` and the gate are checked again at that
        // time. The default gate always returns false, so the key goes straight through.
        if (gate { tabThenEnter() }) return
        // Runs in the composition's coroutine scope so the 300 ms wait never blocks the UI. If the
        // bar leaves composition during the wait, the scope is cancelled, so Tab (byte 9) may go
        // out without the following carriage return (byte 13).
        scope.launch { onRaw(byteArrayOf(9)); delay(300); onRaw(byteArrayOf(13)) }
    }

    // Two rows: a pinned header and a horizontally scrollable navigation row.
    // The combination-key sheet lives behind the final command-symbol button.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.35f))
            .padding(vertical = 6.dp),
    ) {
        // PINNED HEADER: status toggles + utilities (follow-bottom, viewer,
        // collab, capture, sizer, prompt history, inline-attach) stay
        // reachable on any screen, outside the scrolling navigation row below.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left cluster: collab, scroll-down and screen ops, grouped into
            // one elevated capsule.
            KeyGroup {
                // Follow-bottom toggle.
                IconKey(
                    Icons.Default.KeyboardDoubleArrowDown, false, followBottom,
                    if (followBottom) "Cuộn đáy: bật" else "Cuộn đáy: tắt", null, onToggleFollow,
                )
                KeySep()
                IconKey(
                    Icons.Default.Refresh, false, sizerOpen,
                    "Chỉnh khổ màn hình và vẽ lại", null, onSizer,
                )
                KeySep()
                // Capture: an icon ASSET (assets/icons/capture-screen.svg),
                // not a Material glyph, tinted like the other key glyphs.
                AssetKey("capture-screen.svg", "Chụp màn hình", onCapture)
                KeySep()
                IconKey(
                    Icons.Default.Power, false, collabOn,
                    "Cộng tác", null, onCollab,
                )
            }

            // The weighted spacer pushes the right cluster to the far end of the header.
            Spacer(Modifier.weight(1f))

            // Right cluster: file viewer, prompt history, then inline attach,
            // grouped into another capsule.
            KeyGroup {
                // File viewer key: orange dot when heldElsewhere > 0, green
                // count badge for viewerCount.
                Box(contentAlignment = Alignment.TopStart) {
                    IconKey(Icons.Default.Visibility, false, false, "Trình xem tệp", null, onViewer)
                    // Both orange dots sit at the same offset and size, so either condition shows
                    // a single dot in the same place.
                    if (heldElsewhere > 0) {
                        Box(
                            Modifier.align(Alignment.TopStart).offset(x = 4.dp, y = 3.dp)
                                .size(9.dp).clip(CircleShape)
                                .background(Color(0xFFFF9F0A))
                                .border(1.dp, Color.Black.copy(alpha = 0.5f), CircleShape),
                        )
                    }
                    // The badge is only drawn for a positive count. Zero or a negative count shows
                    // nothing.
                    if (viewerCount > 0) {
                        Text(
                            viewerCount.toString(),
                            Modifier
                                .align(Alignment.TopEnd).offset(x = (-2).dp, y = 2.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color(0xFF34C759))
                                .padding(horizontal = 4.dp),
                            color = Color.Black, fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace, fontWeight = FontWeight.ExtraBold,
                        )
                    }
                    // Orange dot at the same spot when viewerOtherDot is set.
                    if (viewerOtherDot) {
                        Box(
                            Modifier
                                .align(Alignment.TopStart).offset(x = 4.dp, y = 3.dp)
                                .size(9.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color(0xFFFF9F0A))
                                .border(0.5.dp, Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50)),
                        )
                    }
                }
                KeySep()
                IconKey(Icons.Default.History, false, false, "Lịch sử prompt", null, onHistory)
                KeySep()
                // This is the only header key dimmed when disabled. The header Row has no alpha,
                // so the other header keys keep full opacity and call their handlers regardless of
                // `enabled`.
                Box(
                    Modifier.alpha(if (enabled) 1f else 0.4f)
                        .padding(top = 2.dp, end = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    IconKey(
                        Icons.Default.AttachFile,
                        false,
                        false,
                        "Đính kèm",
                        onLongClick = { if (enabled) onAttachLong() },
                        onClick = { if (enabled) onAttach() },
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // SCROLLABLE NAVIGATION: Tab/prompts/control keys + combo + terminal
        // focus. A narrow screen scrolls horizontally while edge fade makes the
        // overflow discoverable.
        Row(
            Modifier.fillMaxWidth().alpha(alphaMod),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val navScroll = rememberScrollState()
            // weight(1f) gives the scroller whatever width the pinned terminal/combo group leaves.
            // clipToBounds stops scrolled keys from drawing over that group.
            Box(
                Modifier
                    .weight(1f)
                    .clipToBounds()
                    .fadingEdges(navScroll),
                contentAlignment = Alignment.TopStart,
            ) {
                // The padding sits inside the scroll, so the 10 dp start inset scrolls away along
                // with the keys.
                Row(
                    Modifier.horizontalScroll(navScroll).padding(start = 10.dp, end = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KeyGroup {
                        TextKey("Tab", true) { tabThenEnter() }
                        KeySep()
                        TextKey("1", false) { if (enabled) onPrompt("1") }
                        KeySep()
                        TextKey("2", false) { if (enabled) onPrompt("2") }
                        KeySep()
                        TextKey("3", false) { if (enabled) onPrompt("3") }
                        KeySep()
                        // Y and N send the whole words "yes" and "no" through onPrompt, not raw
                        // single letters.
                        TextKey("Y", false) { if (enabled) onPrompt("yes") }
                        KeySep()
                        TextKey("N", false) { if (enabled) onPrompt("no") }
                    }
                    KeyGroup {
                        // 0x1b is ESC and 0x03 is the byte a terminal sends for Ctrl+C.
                        TextKey("Esc", true) { if (enabled) onRaw(byteArrayOf(0x1b)) }
                        KeySep()
                        TextKey("^C", false) { if (enabled) onRaw(byteArrayOf(0x03)) }
                    }
                    KeyGroup {
                        IconKey(Icons.AutoMirrored.Filled.KeyboardReturn, true, false, "Enter", null) {
                            if (enabled) onRaw(byteArrayOf(13))
                        }
                        KeySep()
                        IconKey(Icons.AutoMirrored.Filled.ArrowBack, false, false, "Trái", null) {
                            // These are ANSI cursor sequences, ESC [ followed by D (left), A (up),
                            // B (down) or C (right). They are plain ASCII, so the default UTF-8
                            // encoding yields one byte per character.
                            if (enabled) onRaw("\u001b[D".toByteArray())
                        }
                        KeySep()
                        IconKey(Icons.Default.KeyboardArrowUp, false, false, "Lên", null) {
                            if (enabled) onRaw("\u001b[A".toByteArray())
                        }
                        KeySep()
                        IconKey(Icons.Default.KeyboardArrowDown, false, false, "Xuống", null) {
                            if (enabled) onRaw("\u001b[B".toByteArray())
                        }
                        KeySep()
                        IconKey(Icons.AutoMirrored.Filled.ArrowForward, false, false, "Phải", null) {
                            if (enabled) onRaw("\u001b[C".toByteArray())
                        }
                        KeySep()
                        IconKey(Icons.AutoMirrored.Filled.Backspace, false, false, "Xoá lùi", null) {
                            // Backspace sends DEL (127), not BS (8).
                            if (enabled) onRaw(byteArrayOf(127))
                        }
                    }
                }
            }
            // This group sits outside the scroller, so terminal focus and the combo sheet stay
            // visible on any width.
            KeyGroup {
                IconKey(Icons.Default.Terminal, false, false, "Gõ thẳng vào terminal", null) {
                    if (enabled) onTerminalFocus()
                }
                KeySep()
                IconKey(Icons.Default.KeyboardCommandKey, true, false, "Phím tổ hợp", null) {
                    if (enabled) {
                        showCombo = true
                    }
                }
            }
            // This spacer gives the pinned group the same right-hand inset as the scroller's start
            // padding.
            Spacer(Modifier.width(10.dp))
        }
    }
    // The sheet's byte callbacks re-check `enabled` when each key is pressed. The final callback
    // is the sheet's way of closing itself.
    if (showCombo) {
        ComboKeySheet(
            { bytes -> if (enabled) onRaw(bytes) },
            { bytes -> if (enabled) onRaw(bytes) },
            { onPaste() },
            { showCombo = false },
        )
    }
}

/** Fade the scrollable command-key row at the available edges, revealing that
 *  more keys are off-screen without adding anything dominant. */
private fun Modifier.fadingEdges(scroll: ScrollState): Modifier =
    this.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            val width = 32.dp.toPx()
            // Fade the left edge only once content has scrolled off to the left. When everything
            // fits, maxValue is 0 and neither edge fades.
            if (scroll.value > 0) {
                // DstIn keeps the drawn keys scaled by the brush alpha. Across the 32 dp band,
                // keys go from hidden at the very edge to fully visible.
                drawRect(
                    Brush.horizontalGradient(listOf(Color.Transparent, Color.Black), 0f, width),
                    topLeft = Offset.Zero,
                    size = Size(width, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
            if (scroll.value < scroll.maxValue) {
                drawRect(
                    Brush.horizontalGradient(
                        listOf(Color.Black, Color.Transparent),
                        size.width - width,
                        size.width,
                    ),
                    topLeft = Offset(size.width - width, 0f),
                    size = Size(width, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
        }

/** Elevated capsule grouping related keys on the dark terminal bar: a faint
 *  fill with a hairline border reads as ONE surface, and dividers ([KeySep])
 *  between members stay local inside it instead of reading as dangling
 *  separators between isolated buttons. */
@Composable
fun KeyGroup(content: @Composable () -> Unit) {
    // The capsule is background plus border in one shape. KeySep sits between the KeyBody children
    // inside it.
    Row(
        Modifier
            .background(
                Color.White.copy(alpha = 0.12f),
                RoundedCornerShape(10.dp),
            )
            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(10.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** Internal divider inside a [KeyGroup] capsule. */
@Composable
fun KeySep(height: Dp = 34.dp) {
    // The default 34 dp matches the default KeyBody height, so dividers span the full key face.
    Box(
        Modifier
            .width(1.dp)
            .height(height)
            .background(Color.White.copy(alpha = 0.16f)),
    )
}

/** True while pressed, then held a beat after release so the key's
 *  "pressed" fill is actually visible on a quick tap. */
@Composable
private fun rememberHeld(src: MutableInteractionSource, holdMs: Long = 160): Boolean {
    val pressed by src.collectIsPressedAsState()
    var held by remember { mutableStateOf(false) }
    LaunchedEffect(pressed) {
        // The effect restarts on every change of `pressed`. A new press during the delay cancels
        // the pending reset and keeps `held` true, so the face does not flicker. For example, a 40
        // ms tap stays lit for about 200 ms (40 + 160). A release with `held` already false does
        // nothing.
        if (pressed) held = true else if (held) { delay(holdMs); held = false }
    }
    return held
}

/**
 * Key body: a fixed or minimum width box. Accent keys (Tab, Enter, Esc, combo)
 * get a green gradient with a top highlight and a bottom shade; a pressed/on
 * key gets a sunken face with a shadow at the top and a faint lift at the
 * bottom. The body is a combinedClickable so a key can take both tap and
 * long-press (attach), and the press face stays lit while held (rememberHeld).
 * [content] receives the text/icon colour for that appearance.
 */
@Composable
fun KeyBody(
    accent: Boolean,
    on: Boolean,
    widthMin: Dp,
    fixedWidth: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    height: Dp = 34.dp,
    content: @Composable (fg: Color) -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val held = rememberHeld(src)
    val haptics = LocalHapticFeedback.current
    // Held and toggled keys share the same sunken face. Only the glyph colour tells them apart.
    val sunk = held || on
    // Background: accent keys are always lit green (darker while held);
    // a pressed/toggled plain key gets a dark-to-faint sunken fill.
    val bg: Brush? = when {
        // Order matters here. An accent key stays green even while held or toggled, just darker.
        // Only plain keys fall through to the sunken fill.
        accent && held -> Brush.verticalGradient(listOf(Color(0.10f, 0.42f, 0.20f), Color(0.40f, 0.85f, 0.50f)))
        accent -> Brush.verticalGradient(listOf(Color(0.55f, 0.95f, 0.60f), Color(0.18f, 0.72f, 0.35f)))
        sunk -> Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.45f), Color.White.copy(alpha = 0.10f)))
        else -> null
    }
    // Accent keys always use black glyphs on the green face. A toggled key that is not held is
    // dimmed to 0.62, against 0.92 for an idle key.
    val fg = when {
        accent -> Color.Black
        held -> Color.White
        on -> Color.White.copy(alpha = 0.62f)
        else -> Color.White.copy(alpha = 0.92f)
    }
    Box(
        Modifier
            .then(if (fixedWidth) Modifier.width(widthMin) else Modifier.widthIn(min = widthMin))
            .height(height)
            .then(if (bg != null) Modifier.background(bg) else Modifier)
            .then(
                if (sunk) Modifier.drawBehind {
                    // INSET: a concave top rim shadowing down, a faint lift at
                    // the bottom.
                    drawRect(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 0.42f), Color.Transparent),
                            startY = 0f, endY = 11.dp.toPx(),
                        ), size = androidx.compose.ui.geometry.Size(size.width, 11.dp.toPx()),
                    )
                    drawRect(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.White.copy(alpha = 0.30f)),
                            startY = size.height - 9.dp.toPx(), endY = size.height,
                        ),
                        topLeft = androidx.compose.ui.geometry.Offset(0f, size.height - 9.dp.toPx()),
                        size = androidx.compose.ui.geometry.Size(size.width, 9.dp.toPx()),
                    )
                } else if (accent) {
                    Modifier.drawBehind {
                        drawRect(
                            Brush.verticalGradient(
                                listOf(Color.White.copy(alpha = 0.50f), Color.Transparent),
                                startY = 0f, endY = 11.dp.toPx(),
                            ), size = androidx.compose.ui.geometry.Size(size.width, 11.dp.toPx()),
                        )
                        drawRect(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.28f)),
                                startY = size.height - 9.dp.toPx(), endY = size.height,
                            ),
                            topLeft = androidx.compose.ui.geometry.Offset(0f, size.height - 9.dp.toPx()),
                            size = androidx.compose.ui.geometry.Size(size.width, 9.dp.toPx()),
                        )
                    }
                } else Modifier
            )
            .combinedClickable(
                interactionSource = src,
                indication = null, // canvas provides the face, not a ripple
                onLongClick = onLongClick?.let { lp -> { haptics.performHapticFeedback(HapticFeedbackType.LongPress); lp() } },
                onClick = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); onClick() },
            ),
        contentAlignment = Alignment.Center,
    ) { content(fg) }
}

@Composable
private fun TextKey(label: String, accent: Boolean = false, onClick: () -> Unit) {
    // Text keys are never shown as toggled on, and they have no long-press.
    KeyBody(accent, false, 40.dp, false, onClick) { fg ->
        // softWrap=false + horizontal padding: single line, never a hyphenated break.
        Text(label, Modifier.padding(horizontal = 8.dp), color = fg, fontSize = 14.sp,
            fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Visible, softWrap = false, maxLines = 1)
    }
}

@Composable
private fun IconKey(
    icon: ImageVector,
    accent: Boolean = false,
    on: Boolean = false,
    a11y: String,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Icon keys always use the fixed 40 dp width. Only these keys can take a long-press.
    KeyBody(accent, on, 40.dp, true, onClick, onLongClick) { fg ->
        Icon(icon, contentDescription = a11y, modifier = Modifier.size(14.dp), tint = fg)
    }
}

/** An SVG asset as a key glyph, tinted to the bar's icon colour (the one place
 *  an image file — not a Material glyph — is wired onto this bar). */
@Composable
private fun AssetKey(file: String, a11y: String, onClick: () -> Unit) {
    KeyBody(false, false, 40.dp, true, onClick) { fg ->
        AsyncImage(
            model = "file:///android_asset/icons/$file",
            contentDescription = a11y,
            imageLoader = rememberSvgLoader(),
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(fg),
        )
    }
}
