package com.selvalio.ags.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import com.selvalio.ags.R
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.chat.ConvTitleRule
import com.selvalio.ags.data.ConvTarget
import com.selvalio.ags.ui.Haptics
import com.selvalio.ags.ui.personal.AppPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * RAM usage strip: a 3 dp full-width bar coloured green → amber → red by the
 * usage ratio, plus a chip that follows the fill head showing an optional icon,
 * `"{used}/{total}GB"` and `NN%`. Values are in KB. Hidden while no total is
 * known or when `ramShow` is off; the icon, text and percentage each have their
 * own toggle. `mock` shows fixed sample values and skips polling.
 */
@Composable
fun RamBar(session: AGSSession, target: ConvTarget, mock: Boolean, onToast: (String) -> Unit) {
    val ctx = LocalContext.current
    // The mock values are 6.2 GB used of 16 GB, in KB.
    var used by remember { mutableStateOf(if (mock) 6_501_171.2 else 0.0) }
    var total by remember { mutableStateOf(if (mock) 16_777_216.0 else 0.0) }
    // Sample immediately, then every 20 s; keyed on the target so a switch
    // restarts the loop with a fresh sample.
    val cacheKey = target.cacheKey
    LaunchedEffect(cacheKey, mock) {
        if (mock) return@LaunchedEffect
        // The first sample is taken before the loop so the bar appears without waiting 20 s. A
        // null sample keeps the previous used/total rather than clearing them.
        var s = withContext(Dispatchers.IO) { loadSysMem(ctx, session, target) }
        while (true) {
            if (s != null) { used = s.first; total = s.second }
            delay(20_000L)
            s = withContext(Dispatchers.IO) { loadSysMem(ctx, session, target) }
        }
    }
    // This returns before the animation and chip are composed, so nothing shows until a sample
    // with a positive total arrives. The four AppPrefs toggles are re-read on every recomposition.
    if (total <= 0.0 || !AppPrefs.ramShow(ctx)) return
    val showIcon = AppPrefs.ramIcon(ctx)
    val showText = AppPrefs.ramText(ctx)
    val showPct = AppPrefs.ramPct(ctx)
    val ratio = (used / total).coerceIn(0.0, 1.0).toFloat()
    val anim by animateFloatAsState(ratio, tween(500), label = "ram")
    // The colour follows the target ratio, not the animated one, so it switches at once while the
    // fill head is still moving. The thresholds are: red from 75%, amber from 40%, green below.
    val color = when {
        ratio >= 0.75f -> Color(0.94f, 0.27f, 0.27f)
        ratio >= 0.4f -> Color(0.96f, 0.62f, 0.04f)
        else -> Color(0.13f, 0.77f, 0.37f)
    }
    val dark = Color(0.04f, 0.06f, 0.13f)
    // KB → GB, whole numbers from 10 GB up.
    fun gb(kb: Double): String {
        // 1,048,576 KB per GB (1024²). "%.1f" uses the default locale, so the separator may be a
        // comma. Example: 6,501,171.2 KB gives "6.2"; 16,777,216 KB as total, rounded by
        // Math.round, gives "16".
        val g = kb / 1_048_576
        return if (g >= 10.0) "%.0f".format(g) else "%.1f".format(g)
    }
    val density = LocalDensity.current
    var nodeW by remember { mutableStateOf(0) }   // px, measured from onSizeChanged
    BoxWithConstraints(Modifier.fillMaxWidth().height(16.dp)) {
        val w = with(density) { maxWidth.toPx() }
        // Full-width 3 dp baseline in the usage colour.
        Box(Modifier.fillMaxWidth().height(3.dp).background(color))
        // The label chip centre tracks the fill head, clamped 44 dp from either
        // edge so it never overflows.
        val cx = (anim * w).coerceIn(density.density * 44f, w - density.density * 44f)
        // nodeW is 0 until the first measurement. On that frame the chip's left edge sits at cx,
        // and it recentres once onSizeChanged reports its width.
        Row(
            Modifier
                .offset(x = with(density) { (cx - nodeW / 2f).toDp() }, y = 0.dp)
                .onSizeChanged { nodeW = it.width }
                .height(16.dp).widthIn(min = 16.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(color)
                .clickable { onToast("RAM máy tính: ${gb(used)} / ${Math.round(total / 1_048_576)}GB (${(100 * ratio).toInt()}%)") }
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            if (showIcon) Icon(Icons.Filled.Memory, null, Modifier.size(11.dp), dark)
            if (showText) Text("${gb(used)}/${Math.round(total / 1_048_576)}GB", color = dark, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 12.sp)
            if (showPct) Text(
                "${(100 * ratio).toInt()}%", color = dark.copy(alpha = 0.82f), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 12.sp,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }
    }
}

/** The collapsible chat-name banner: tapping the name calls [onTap]; the
 *  chevron (or the X chip when [pageUp] is set) collapses it to a small 36 dp
 *  square at the right edge, and the collapsed state is kept in preferences.
 *  When [pageUp] is set, a page-up button sits at the left, dimmed and
 *  disabled while [pageUpDim]. The shown title comes from
 *  [ConvTitleRule.display] using [convId] and [engine]. */
@Composable
fun ChatNameBanner(
    title: String, onTap: () -> Unit,
    modifier: Modifier = Modifier, engine: String? = null, convId: Long? = null,
    pageUp: (() -> Unit)? = null, pageUpDim: Boolean = false,
) {
    val ctx = LocalContext.current
    // Mode 0 is Context.MODE_PRIVATE.
    val prefs = remember { ctx.getSharedPreferences("ags.native", 0) }
    // Read once per composition instance. Every banner shares the same key, so collapsing one
    // collapses all banners shown later.
    var collapsed by remember { mutableStateOf(prefs.getBoolean("ags.native.convTitleCollapsed", false)) }
    fun setCollapsed(v: Boolean) {
        collapsed = v
        // apply() writes asynchronously. The in-memory state changes first, so the UI does not
        // wait on disk.
        prefs.edit().putBoolean("ags.native.convTitleCollapsed", v).apply()
    }
    val lime = Color(169, 225, 39)
    val bg = Color(10, 22, 48).copy(alpha = 0.86f)
    val shown = ConvTitleRule.display(title, convId, engine)
    val titleStyle = TextStyle(shadow = Shadow(color = lime.copy(alpha = 0.28f), blurRadius = 5f))
    // Collapsed mode drops the title and the page-up button. Only the 36 dp expand square at the
    // end edge remains.
    if (collapsed) {
        Box(modifier.fillMaxWidth().height(36.dp), contentAlignment = Alignment.CenterEnd) {
            Box(Modifier.size(36.dp).background(bg), contentAlignment = Alignment.Center) {
                ChevronHit(lime, flip = true) { setCollapsed(false) }
            }
        }
    } else {
        Row(
            modifier.fillMaxWidth().height(36.dp).background(bg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (pageUp != null) PageUpHit(lime, pageUpDim, pageUp)
            // padding start 12 dp only without page-up, so the title keeps some room from the left
            // edge when no button sits there.
            Box(
                Modifier.weight(1f).fillMaxWidth().height(36.dp)
                    .clickable(onClick = onTap)
                    .padding(start = if (pageUp == null) 12.dp else 0.dp)
                    .semantics { contentDescription = "Cuộc chat: $shown" },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    shown, color = lime, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 0.13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = titleStyle,
                )
            }
            // With a page-up button the collapse control is an X chip;
            // otherwise it is the chevron.
            if (pageUp != null) Box(
                Modifier.size(44.dp, 36.dp)
                    .clickable { setCollapsed(true) }
                    .semantics { contentDescription = "Thu gọn tên cuộc chat" },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.size(34.dp, 26.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .border(1.dp, lime.copy(alpha = 0.65f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, null, Modifier.size(14.dp), lime) }
            }
            else ChevronHit(lime, flip = false) { setCollapsed(true) }
        }
    }
}

/** A 36 dp tap target with the `ic_chevron_double` icon; [flip] mirrors it
 *  horizontally. */
@Composable
private fun ChevronHit(lime: Color, flip: Boolean, onClick: () -> Unit) {
    Box(Modifier.size(36.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(painterResource(R.drawable.ic_chevron_double), null,
            Modifier.size(14.dp).graphicsLayer { scaleX = if (flip) -1f else 1f }, lime)
    }
}

/** The one-page-up button: a "↑" chip in lime, dimmed and not clickable
 *  when [dim] is set. */
@Composable
private fun PageUpHit(lime: Color, dim: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp, 36.dp)
            .clickable(enabled = !dim, onClick = onClick)
            .semantics { contentDescription = "Cuộn lên một trang" },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.size(34.dp, 26.dp).clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = if (dim) 0.06f else 0.12f))
                .border(1.dp, lime.copy(alpha = if (dim) 0.25f else 0.65f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("↑", color = lime.copy(alpha = if (dim) 0.35f else 1f), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
}

/** Terminal session state overlay: a stopped-session message card when
 *  [notRunning] is set (with a spinner while [autoStarting]), otherwise a
 *  connecting spinner while [connecting], with extra lines for
 *  [autoStarting] and [slow]. Shows nothing in any other state. */
@Composable
fun TermStateOverlay(connecting: Boolean, autoStarting: Boolean, slow: Boolean, notRunning: String?, modifier: Modifier = Modifier) {
    val mono = FontFamily.Monospace
    // notRunning wins over connecting. With both set, only the stopped card shows, and slow is
    // ignored.
    if (notRunning != null) {
        Column(
            modifier.clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.6f)).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                if (autoStarting) Icons.Filled.PlayCircleOutline else Icons.Filled.StopCircle,
                null, Modifier.size(34.dp), Color.White.copy(alpha = 0.75f),
            )
            Text(
                if (autoStarting) "Phiên đang dừng — đang bật lại…" else notRunning,
                color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp,
                fontFamily = mono, textAlign = TextAlign.Center,
            )
            if (autoStarting) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        }
    } else if (connecting) {
        Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.5.dp)
            if (autoStarting) Text("Phiên đang dừng — đang bật lại…", color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp, fontFamily = mono)
            if (slow) Text(
                "Máy chủ đang phản hồi chậm, vẫn đang chờ…",
                color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp, fontFamily = mono,
            )
        }
    }
}

/** Classifies a toast message by its wording, so the icon, tint and haptic
 *  always agree. */
fun toastKindOf(msg: String): ToastKind = when {
    // Error is tested first, so "Đã … lỗi" counts as an Error. "lỗi" is matched anywhere and
    // case-insensitively. The prefixes are case-sensitive. An empty message falls through to Info.
    msg.contains("lỗi", ignoreCase = true) || msg.startsWith("Không") || msg.startsWith("Cần") ->
        ToastKind.Error
    msg.startsWith("Đã") -> ToastKind.Success
    else -> ToastKind.Info
}

/** The toast pill itself: a rounded dark pill with a kind icon and up to two
 *  lines of text. */
@Composable
fun ToastPillContent(message: String, modifier: Modifier = Modifier) {
    val kind = toastKindOf(message)
    Row(
        modifier.padding(horizontal = 24.dp)
            .shadow(8.dp, RoundedCornerShape(50))
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF2C2C2E).copy(alpha = 0.97f))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val icon = when (kind) {
            ToastKind.Success -> Icons.Filled.CheckCircle
            ToastKind.Error -> Icons.Filled.Warning
            ToastKind.Info -> Icons.Filled.Info
        }
        val iconTint = when (kind) {
            ToastKind.Success -> Color(0xFF30D158)
            ToastKind.Error -> Color(0xFFFF9F0A)
            ToastKind.Info -> Color(0xFF0A84FF)
        }
        Icon(icon, null, Modifier.size(20.dp), iconTint)
        Text(message, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Shows [message] as a toast pill below the status bar, with a matching haptic, and calls [onDone]
 * after its display time. Null shows nothing.
 */
@Composable
fun ToastPill(message: String?, onDone: () -> Unit, modifier: Modifier = Modifier, enableEffects: Boolean = true) {
    val haptic = LocalHapticFeedback.current
    // A new message restarts the countdown. With effects off there is no
    // haptic and no auto-dismiss.
    LaunchedEffect(message, enableEffects) {
        if (!enableEffects) return@LaunchedEffect
        if (message != null) {
            // Haptic matching the toast kind.
            val kind = toastKindOf(message)
            when (kind) {
                ToastKind.Error -> Haptics.error(haptic)
                ToastKind.Success -> Haptics.success(haptic)
                ToastKind.Info -> Haptics.tap(haptic)
            }
            // ~2.2 s for a success/status, a longer ~3.5 s for an error so a
            // failure doesn't flash past before it can be read.
            delay(if (kind == ToastKind.Error) 3500L else 2200L)
            onDone()
        }
    }
    // The LaunchedEffect above stays in the composition even while nothing is shown, so clearing
    // the message cancels any pending onDone.
    if (message == null) return
    // Shown in a Popup, centred horizontally and placed below the status bar
    // plus an 8 dp gap, since a Popup does not get the window's inset padding.
    val statusBars = WindowInsets.statusBars
    val density = LocalDensity.current
    val topInset = statusBars.getTop(density)
    val gap = with(density) { 8.dp.roundToPx() }
    // anchorBounds is ignored, so placement depends only on the window. x uses integer division: a
    // 1080 px window and a 600 px pill give x = 240.
    val pos = remember(topInset, gap) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect, windowSize: IntSize,
                layoutDirection: LayoutDirection, popupContentSize: IntSize,
            ): IntOffset = IntOffset((windowSize.width - popupContentSize.width) / 2, topInset + gap)
        }
    }
    Popup(popupPositionProvider = pos) {
        ToastPillContent(message, modifier)
    }
}
