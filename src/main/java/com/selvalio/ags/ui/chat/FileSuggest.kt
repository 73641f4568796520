/*
 * Shows a suggestion card for a pasted file beside the chat input. The card counts down and
 * shrinks away on its own, and the user can drag it onto full-screen drop zones to pick an action.
 * FileSuggestOverlay draws the last item as the draggable card, with up to three earlier items
 * stacked and tilted behind it. During a drag it writes dragging, zone and canEdit into the shared
 * SuggestDrag object, and SuggestDropZones reads that same object to appear and highlight the
 * matching zone. When the card is dropped, the overlay reads the zone, clears the drag state and
 * calls the matching callback. Drawing and hit-testing both size the top row with
 * SuggestDrag.topRowPx from the root view's pixel height, so the visible zones line up with the
 * areas zoneAt tests.
 */
package com.selvalio.ags.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Gợi ý file dán cạnh input — thẻ trên cùng đếm ngược rồi tự ẩn; kéo thẻ thả vào vùng → hành động.

/** Overlay khu vực full-screen: nền xanh + 2 hàng vùng thả (trên: Thêm ghi chú / Huỷ; dưới: Chèn vào chat / Sửa).
 * Vẽ trong Popup để phủ cả màn hình. canEdit=false → SỬA mờ. */
@Composable
fun SuggestDropZones(state: SuggestDrag) {
    val view = LocalView.current
    // Returning before the Popup removes the whole overlay from composition, so the zones exist
    // only while a drag is in progress.
    if (!state.dragging) return
    
    // The position provider always returns IntOffset.Zero, which pins the popup to the window
    // origin. With clipping disabled, the root-view-sized box can cover the full screen.
    Popup(
        popupPositionProvider = object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset = IntOffset.Zero
        },
        properties = PopupProperties(
            focusable = false,
            clippingEnabled = false
        )
    ) {
        val density = view.resources.displayMetrics.density
        // topRowPx returns pixels, and dividing by density turns them into dp. For example, 550 px
        // at density 2.75 gives 200 dp.
        val topRowH = (SuggestDrag.topRowPx(view.rootView.height.toFloat(), density) / density).dp
        
        Box(
            modifier = Modifier
                .size((view.rootView.width.toFloat() / density).dp, (view.rootView.height.toFloat() / density).dp)
                .background(Color(0.1f, 0.42f, 0.2f).copy(alpha = 0.9f)) // Nền xanh cho toàn màn hình
        ) {
            // The 10 dp outer padding, combined with the row's 10 dp top padding and its height of
            // topRowH minus 20 dp, keeps the top row inside the band zoneAt treats as the top row.
            // The height never drops below 60 dp.
            Column(
                Modifier.fillMaxSize().padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // --- Hàng 1: Top-left (Thêm Note) và Top-right (Huỷ) ---
                Row(
                    Modifier.fillMaxWidth().height((topRowH - 20.dp).coerceAtLeast(60.dp)).padding(top = 10.dp), 
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ZoneBox("Thêm ghi chú", state.zone == SuggestZone.Note, Modifier.weight(1f).fillMaxSize())
                    ZoneBox("Huỷ", state.zone == SuggestZone.Cancel, Modifier.weight(1f).fillMaxSize())
                }

                // The Spacer and the bottom row split the leftover height 1 to 1.2, so the bottom
                // row gets about 55% of it.
                Spacer(Modifier.weight(1f)) // Lấp đầy khoảng trống ở giữa!

                // --- Hàng 2: Bottom-left (Chèn vào chat) và Bottom-right (Sửa) ---
                Row(Modifier.fillMaxWidth().weight(1.2f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // With weights 2 to 1, the chat zone takes about two thirds of the row width.
                    ZoneBox("Chèn vào chat", state.zone == SuggestZone.Attach, Modifier.weight(2.0f).fillMaxSize())
                    ZoneBox("Sửa", state.zone == SuggestZone.Edit, Modifier.weight(1f).fillMaxSize().then(if (state.canEdit) Modifier else Modifier.alpha(0.3f)))
                }
            }
        }
    }
}

/**
 * Keeps one card active at a time, namely the last item in the list. Every piece of per-card state
 * is keyed on its id, so a new top card starts with no offset, a full countdown and no collapse.
 */
@Composable
fun FileSuggestOverlay(
    items: List<Suggest>,
    seconds: Int,
    state: SuggestDrag,
    onInsert: (Suggest) -> Unit,
    onNote: (Suggest) -> Unit,
    onEdit: (Suggest) -> Unit,
    onDismiss: (Suggest) -> Unit,
    onHold: () -> Unit = {},
) {
    // An empty list draws nothing and starts no countdown.
    val top = items.lastOrNull() ?: return
    val haptic = LocalHapticFeedback.current
    val view = LocalView.current
    val density = view.resources.displayMetrics.density

    val drag = remember(top.id) { mutableStateOf(Offset.Zero) }
    val anchor = remember(top.id) { mutableStateOf(Offset.Zero) }
    // The starting count comes from SuggestLifecycle.seconds, applied to the overlay default and
    // the item's maxSeconds.
    val remaining = remember(top.id) { mutableStateOf(SuggestLifecycle.seconds(seconds, top.maxSeconds)) }
    // seen drives both scale and alpha. At 1 the card is drawn at 8% size and 20% opacity.
    val seen = remember(top.id) { Animatable(0f) } // 0 idle/đếm ngược; 1 đã xẹp hết

    // The effect checks dragging once per tick, so a second spent dragging is not counted. If
    // remaining starts at 5 and the user holds the card for three ticks, it is still 5 afterwards.
    // A start value of 0 or less skips the loop and collapses the card at once.
    LaunchedEffect(top.id) {
        // Đếm ngược mỗi giây. Giữ kéo = dừng (không đếm).
        while (remaining.value > 0) {
            delay(1_000)
            if (!state.dragging) remaining.value--
        }
        // Hết giờ → xẹp rồi gọi onDismiss.
        seen.animateTo(1f, tween(550))
        // If the card leaves composition before this point, the effect is cancelled and this call
        // does not happen.
        onDismiss(top)
    }
    // SỬA luôn mở cho mọi gợi ý.
    state.canEdit = true

    Box(Modifier.fillMaxSize()) {
        // Suppose the items are a, b, c, d and e, with e on top. The stack is then d, c, b. d gets
        // the smallest offset (-14, 18) dp and b the largest (-42, 54) dp. Later entries paint
        // over earlier ones, and the active card is composed after the stack so it paints above
        // it.
        val stack = items.dropLast(1).takeLast(3).reversed()
        stack.forEachIndexed { i, item ->
            Box(
                Modifier.align(Alignment.TopEnd).padding(top = 70.dp, end = 18.dp).offset(x = (-14 * (i + 1)).dp, y = (18 * (i + 1)).dp).rotate(-7f)
                    .shadow(10.dp, RoundedCornerShape(10.dp)).size(110.dp, 150.dp).clip(RoundedCornerShape(10.dp)).border(BorderStroke(2.dp, Color.White), RoundedCornerShape(10.dp))
            ) {
                Image(item.thumb.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }

        // The card lifts to 1.08 while dragged and shrinks as seen rises. At seen 0.5 the scale is
        // 0.54, or about 0.58 while dragging.
        val baseScale = (if (state.dragging) 1.08f else 1f) * (1f - seen.value * 0.92f)
        // onGloballyPositioned comes before offset, so the anchor is the card's resting centre
        // without the drag offset. It only updates while idle, which keeps it steady as the card
        // moves. onDrag adds the accumulated drag to this anchor to get the window point passed to
        // zoneAt.
        val base = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 70.dp, end = 18.dp)
            .onGloballyPositioned { if (!state.dragging) anchor.value = it.boundsInWindow().center }
            .offset { IntOffset(drag.value.x.roundToInt(), drag.value.y.roundToInt()) }
            .scale(baseScale)
            .rotate(if (state.dragging) 0f else -7f)
            .alpha(1f - seen.value * 0.8f)
            .shadow(10.dp, RoundedCornerShape(10.dp))
            .size(110.dp, 150.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(BorderStroke(2.dp, Color.White), RoundedCornerShape(10.dp))
            .pointerInput(top.id) {
                // The gesture block is keyed on top.id, so its callbacks act on the card currently
                // on top.
                detectDragGestures(
                    onDragStart = {
                        state.dragging = true
                        onHold()
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    },
                    onDragEnd = {
                        val z = state.zone
                        state.dragging = false; state.zone = SuggestZone.None
                        when (z) {
                            // The zone is read before the state is cleared, because clearing sets
                            // it to None. Clearing dragging also closes the drop-zone popup.
                            SuggestZone.Attach -> { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onInsert(top) }
                            SuggestZone.Note -> { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onNote(top) }
                            // Only the Edit drop and the no-zone drop put the card back at its
                            // resting place.
                            SuggestZone.Edit -> { haptic.performHapticFeedback(HapticFeedbackType.LongPress); drag.value = Offset.Zero; onEdit(top) }
                            // Cancel ends the card through the same onDismiss the countdown uses.
                            SuggestZone.Cancel -> {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                onDismiss(top)
                            }
                            // Dropping outside every zone snaps the card back and takes no action.
                            SuggestZone.None -> drag.value = Offset.Zero
                        }
                    },
                    onDragCancel = { state.dragging = false; state.zone = SuggestZone.None; drag.value = Offset.Zero },
                    onDrag = { change, amt ->
                        change.consume(); drag.value += amt
                        val p = anchor.value + drag.value
                        val w = view.rootView.width.toFloat(); val h = view.rootView.height.toFloat()
                        val newZone = SuggestDrag.zoneAt(p.x, p.y, w, h, SuggestDrag.topRowPx(h, density), state.canEdit)
                        if (newZone != state.zone) {
                            // The haptic fires only when the zone changes, so moving within one
                            // zone does not vibrate again.
                            state.zone = newZone
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    },
                )
            }

        // The countdown badge is aligned within this box, so it sits inside the card's visible
        // bounds.
        Box(base, contentAlignment = Alignment.TopStart) {
            Image(top.thumb.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Chỉ khi SẮP hết (1–3s cuối); ghim BottomCenter trong thẻ.
            if (remaining.value in 1..3) {
                // The badge appears only for counts 1 to 3. At 0 the card is already collapsing.
                Text(
                    "Còn ${remaining.value}s…", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp).clip(RoundedCornerShape(50))
                        .background(Color(0xFFFF3B30)).padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
    }
}

/**
 * A highlighted zone gets a 3 dp border at 0.9 alpha and a 0.28 white fill. Otherwise it has a 1.5
 * dp border at 0.35 alpha and a 0.10 fill.
 */
@Composable
private fun ZoneBox(label: String, on: Boolean, modifier: Modifier) {
    val firstBorder = BorderStroke(if (on) 3.dp else 1.5.dp, Color.White.copy(alpha = if (on) 0.9f else 0.35f))
    Box(
        modifier.clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = if (on) 0.28f else 0.10f))
            .border(firstBorder, RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}
