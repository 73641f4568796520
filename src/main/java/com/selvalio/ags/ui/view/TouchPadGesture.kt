package com.selvalio.ags.ui.view

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bắt một lượt chạm trên trackpad: phân loại (1 ngón chạm/1 ngón kéo/2 ngón/long-press),
 * gửi nút hoặc delta cursor tương đối.
 */
suspend fun AwaitPointerEventScope.touchPadGesture(
    haptic: HapticFeedback,
    onNam: (Boolean) -> Unit,
    onDelta: (Double, Double) -> Unit,
    onTap: (String, Boolean) -> Unit,
    scope: CoroutineScope,
    ripples: MutableState<List<Pair<Offset, Long>>>,
    lastTapAt: MutableState<Long>,
    pendingSingleTap: MutableState<Job?>,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    val downAt = System.currentTimeMillis()
    val last = first.position
    var maxFingers = 1
    var maxMove = 0f
    ripples.value = ripples.value + (first.position to downAt)   // vết gợn tại chỗ chạm đầu
    var moved = false
    var upDone = false

    // Trong 350ms: đếm số ngón, đo độ di chuyển; nhả hoặc kéo quá slop thì dừng sớm.
    val longFired = withTimeoutOrNull(350L) {
        while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Main)
            maxFingers = maxOf(maxFingers, ev.changes.count { it.pressed })
            ev.changes.filter { it.changedToDown() }.forEach {
                ripples.value = ripples.value + (it.position to System.currentTimeMillis())
            }
            val c = ev.changes.first()
            maxMove = maxOf(maxMove, (c.position - first.position).getDistance())
            // The touch ends only once every finger is up, not when the first of several lifts.
            if (ev.changes.all { it.changedToUp() || !it.pressed }) {
                upDone = true
                break
            }
            // Only a single finger past touch slop starts a cursor drag. Two fingers keep waiting
            // so they can still be classified as a tap.
            if (maxFingers == 1 && maxMove > viewConfiguration.touchSlop) {
                moved = true
                break
            }
        }
        false          // nhả/kéo trong thời gian giữ = không phải kéo Chọn
    } ?: true          // hết 350ms mà vẫn giữ → BẮT ĐẦU kéo Chọn
    // The timeout fired with the finger still down, so this press becomes a select drag.
    // onNam(true) here is paired with onNam(false) when the drag is released.
    if (maxFingers == 1 && longFired) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onNam(true)
    }

    val dragging = maxFingers == 1 && longFired
    if (moved || dragging) {
        // ĐANG KÉO: chỉ gửi DELTA cursor tương đối.
        var p = last
        // Deltas are measured from the first down point, so the first delta also includes the
        // movement made before leaving the hold window.
        while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Main)
            val c = ev.changes.first()
            val dx = c.position.x - p.x
            val dy = c.position.y - p.y
            onDelta(dx.toDouble(), dy.toDouble())
            p = c.position
            c.consume()
            if (ev.changes.all { it.changedToUp() || !it.pressed }) break
        }
        // NHẢ → THẢ nút L (bỏ Chọn)
        if (dragging) onNam(false)
        return
    }

    // Có thể là tap: đếm số ngón rồi chờ nhả.
    while (!longFired && !upDone) {
        val ev = awaitPointerEvent(PointerEventPass.Main)
        maxFingers = maxOf(maxFingers, ev.changes.count { it.pressed })
        if (ev.changes.all { it.changedToUp() || !it.pressed }) break
    }

    val now = System.currentTimeMillis()
    // A lastTapAt of 0 means there is no earlier tap to pair with, so null is passed.
    val classified = LiveLogic.classifyTap(
        maxFingers, now - downAt, maxMove,
        if (lastTapAt.value > 0L) now - lastTapAt.value else null,
    ) ?: return

    // The right tap fires at once and leaves lastTapAt and any pending left tap untouched.
    if (classified.first == "phai") {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onTap("phai", false)
        return
    }

    if (classified.second) {
        // Double-tap LEFT: cancel the pending single for the first tap, reset,
        // then click once.
        pendingSingleTap.value?.cancel()
        lastTapAt.value = 0L
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onTap("trai", true)
    } else {
        // Possible single-tap-then-double: DEFER the left single till the double
        // window closes so a real double produces exactly ONE click.
        lastTapAt.value = now
        // The single tap waits 300ms. For example, a second tap 200ms later that is classified as
        // a double cancels this job.
        pendingSingleTap.value = scope.launch {
            delay(300L)
            lastTapAt.value = 0L
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onTap("trai", false)
        }
    }
}
