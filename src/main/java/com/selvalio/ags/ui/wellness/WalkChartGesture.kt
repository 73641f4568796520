/*
 * Turns pointer movement on the walk chart into zoom and scroll by writing the shared zoomF and
 * start states; in PAN each event rescales the visible window around the fingers, then shifts it
 * by the pan.
 */
package com.selvalio.ags.ui.wellness

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Custom gesture handler — math lives in WalkChartMath.
 * The mode is decided from the accumulated pan; once it is IGNORE,
 * or no pointer is pressed any more, the gesture ends.
 */
internal suspend fun AwaitPointerEventScope.walkChartGesture(
    total: Float,
    zoomF: MutableState<Float>,
    start: MutableState<Float>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    var mode = WalkChartMath.Mode.UNDECIDED
    var accumX = 0f
    var accumY = 0f
    val slop = viewConfiguration.touchSlop
    while (true) {
        val ev = awaitPointerEvent()
        val pressed = ev.changes.filter { it.pressed }
        if (pressed.isEmpty()) return
        // In any mode other than these and IGNORE, the loop keeps waiting without changing state
        // until every pointer is released.
        val isMulti = mode == WalkChartMath.Mode.UNDECIDED || mode == WalkChartMath.Mode.PAN
        if (isMulti) {
            val zoomStep = ev.calculateZoom().toDouble()
            val panStep  = ev.calculatePan()
            val centroid = ev.calculateCentroid()
            if (mode == WalkChartMath.Mode.UNDECIDED) {
                accumX += panStep.x; accumY += panStep.y
                mode = WalkChartMath.decide(pressed.size, accumX, accumY, slop)
            }
            if (mode == WalkChartMath.Mode.PAN) {
                val w = size.width.toFloat()
                val curVis = WalkChartMath.clampVisible(total / zoomF.value, total)
                // Maps the centroid to chart units: start 60, curVis 120 and a centroid at half
                // width give 120, which is passed as the zoom center.
                val hourAtFinger = start.value + (centroid.x / w) * curVis
                val (vs, vv) = WalkChartMath.zoom(
                    start = start.value, visible = curVis,
                    zoomChange = zoomStep.toFloat(), centerMin = hourAtFinger, total = total)
                // Stored as total / visible so the next event's total / zoomF recovers vv; total
                // 1440 and vv 360 give 4.
                zoomF.value = total / vv
                // Dragging right by a quarter of the width with vv 360 moves start back 90 before
                // clamping.
                start.value = WalkChartMath.clampStart(
                    start = vs - (panStep.x / w) * vv, visible = vv, total = total)
                ev.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        }
        if (mode == WalkChartMath.Mode.IGNORE) return
    }
}
