package com.selvalio.ags.ui.xvid

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Vòng cử chỉ con trỏ trên canvas dựng (PointerInput).
 * Item đang chọn chuyển sang lớp kéo tạm [KeoTam] để vẽ bóng. Commit lên cloud chỉ khi thả.
 */
@Suppress("LongParameterList")
internal suspend fun PointerInputScope.pointerGestureLoop(
    pt: PhanTuUI, w: Double, h: Double, gw: Double, gh: Double, k: Double,
    hap: HapticFeedback, cloud: AgsvSuaCloud, canh: Int, tLocal: Double,
    hops: List<AgsvCham.Hop>, scope: CoroutineScope,
) {
    // Runs once per gesture and restarts after all pointers lift, so the mode, zoom and rotation
    // start fresh each time.
    awaitEachGesture { transformGesture(pt, w, h, gw, gh, k, hap, cloud, canh, tLocal, hops, scope) }
}
