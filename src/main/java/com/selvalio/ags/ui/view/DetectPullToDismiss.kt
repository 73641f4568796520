package com.selvalio.ags.ui.view

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Kéo xuống để đóng viewer, nội dung dịch chuyển theo ngón tay.
 * Đóng khi đã kéo quá 90dp hoặc vị trí dự đoán theo vận tốc quá 250dp; nếu không thì bật về 0.
 */
internal suspend fun PointerInputScope.detectPullToDismiss(onClose: () -> Unit, pull: MutableState<Float>, pullScope: CoroutineScope) {
        // Tracks the clamped pull offset rather than raw finger position, so upward motion below
        // zero adds no velocity.
        val vt = VelocityTracker()
        // Launched in pullScope because the drag callbacks cannot suspend; springs pull back to 0.
        fun snapBack() { pullScope.launch { animate(pull.value, 0f, animationSpec = spring(dampingRatio = 0.8f, stiffness = 400f)) { v, _ -> pull.value = v } } }
        // Pull never goes below 0. At density 1, a 40dp pull flung at 1000dp/s predicts
        // 40+250=290dp, which exceeds 250dp and closes.
        detectVerticalDragGestures(
            onDragStart = { vt.resetTracking() },
            onDragEnd = {
                val predicted = pull.value + vt.calculateVelocity().y * 0.25f
                if (pull.value > 90.dp.toPx() || predicted > 250.dp.toPx()) onClose() else snapBack()
            },
            onDragCancel = { snapBack() },
            onVerticalDrag = { ch, dy -> pull.value = max(0f, pull.value + dy); vt.addPosition(ch.uptimeMillis, Offset(0f, pull.value)) },
        )
}
