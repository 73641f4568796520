/*
 * Runs one touch gesture on the image editor, from first finger down until release. At touch-down
 * it decides what the finger grabbed: a box handle or box interior, a quad corner or the whole
 * quad, a selected arrow's endpoint, a number or arrow mark, or the start of a new arrow or
 * number. The loop then either pinch-zooms and pans while two fingers are pressed, or applies the
 * single-finger drag against snapshots taken at touch-down. On release it commits a new mark when
 * nothing was grabbed. Each history change bumps revDelegate.
 */
package com.selvalio.ags.ui.chat.editor

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.IntSize

/** One gesture (single-finger drag/tap OR two-finger pinch-pan). States are `MutableState`
 * delegates so the suspend function can write them. */
@Suppress("LongParameterList")
internal suspend fun AwaitPointerEventScope.editorGesture(
    history: UndoHistory<Bitmap>,
    histDelegate: MutableState<UndoHistory<Bitmap>>,
    viewDelegate: MutableState<IntSize>,
    zoomDelegate: MutableFloatState,
    panXDelegate: MutableFloatState,
    panYDelegate: MutableFloatState,
    cropBoxDelegate: MutableState<Rc?>,
    toolDelegate: MutableState<Tool?>,
    density: Float,
    quadDelegate: MutableState<List<Pt>?>,
    selArrowDelegate: MutableState<Int?>,
    dragStartDelegate: MutableState<Pt?>,
    dragNowDelegate: MutableState<Pt?>,
    revDelegate: MutableState<Int>,
) {
    // requireUnconsumed = false lets the gesture start even if another pointer handler already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    // This fit rect is the snapshot used for all hit tests at touch-down. If fitRect yields null,
    // the gesture ends without touching any state.
    val fit0 = fitRect(histDelegate, viewDelegate, zoomDelegate, panXDelegate, panYDelegate) ?: return

    var movingMark: Moving? = null
    var boxHandle: Handle? = null
    var boxMove = false
    // Resize and move are applied to this snapshot with the total delta since touch-down rather
    // than step by step, so per-event rounding does not accumulate.
    var boxAtStart: Rc? = readCropBox(cropBoxDelegate)
    var pinching = false
    var zoomAtStart = readZoom(zoomDelegate)
    var panXAtStart = readPanX(panXDelegate)
    var panYAtStart = readPanY(panYDelegate)
    // This is the touch-down point in screen pixels; every drag delta is measured from it.
    val p0 = Pt(down.position.x, down.position.y)
    // This becomes true once the finger travels more than 4 px, which separates a tap from a drag
    // when clearing the selection.
    var moved = false

    // Crop, Censor, Shape and Text work on a box.
    val cropLike = readTool(toolDelegate) == Tool.Crop || readTool(toolDelegate) == Tool.Censor ||
        readTool(toolDelegate) == Tool.Shape || readTool(toolDelegate) == Tool.Text
    var quadAtStart: List<Pt>? = null
    // A value of -1 means no quad corner is grabbed.
    var quadDragIdx = -1
    var quadDragMove = false

    if (cropLike && readCropBox(cropBoxDelegate) != null) {
        val sb = readCropBox(cropBoxDelegate)!!
        // The stored box is in fractions of the fit rect, so this converts it to screen pixels.
        // For example, fit0.l = 100, fit0.w = 800 and sb.l = 0.25 give a left edge of 300.
        val box = Rc(
            fit0.l + sb.l * fit0.w,
            fit0.t + sb.t * fit0.h,
            sb.w * fit0.w,
            sb.h * fit0.h,
        )
        // Handles: text boxes resize by their sides only; other tools use every handle.
        val handles = if (readTool(toolDelegate) == Tool.Text) {
            listOf(Handle.T, Handle.R, Handle.B, Handle.L)
        } else {
            Handle.values().toList()
        }
        // The first handle within a 22 dp radius wins, so list order breaks ties when handles
        // overlap on a small box.
        boxHandle = handles.firstOrNull { h ->
            val hp = handlePoint(h, box)
            Math.hypot((hp.x - p0.x).toDouble(), (hp.y - p0.y).toDouble()).toFloat() < 22f * density
        }
        // A press outside the box that also misses every handle leaves both flags unset, so the
        // drag does nothing to the box.
        if (boxHandle == null && p0.x in box.l..box.r && p0.y in box.t..box.b) boxMove = true
    } else if (readTool(toolDelegate) == Tool.Cross && readQuad(quadDelegate) != null) {
        val q = readQuad(quadDelegate)!!
        quadAtStart = q
        // The finger must land within 22 dp of a quad corner, measured in screen space at the
        // touch-down fit.
        quadDragIdx = q.indices.firstOrNull { i ->
            val sp = EditorLogic.screen(q[i], fit0)
            Math.hypot((sp.x - p0.x).toDouble(), (sp.y - p0.y).toDouble()).toFloat() < 22f * density
        } ?: -1
        if (quadDragIdx < 0) {
            val xs = q.map { EditorLogic.screen(it, fit0) }
            // This tests against the bounding rectangle of the quad's screen corners rather than
            // the quad itself, so a press just outside a slanted edge can still move it.
            if (p0.x in xs.minOf { it.x }..xs.maxOf { it.x } &&
                p0.y in xs.minOf { it.y }..xs.maxOf { it.y }
            ) {
                quadDragMove = true
            }
        }
    } else if (readTool(toolDelegate) == null || readTool(toolDelegate) == Tool.Number ||
        readTool(toolDelegate) == Tool.Arrow
    ) {
        // Grab a selected arrow's endpoint first.
        readSelArrow(selArrowDelegate)?.let { si ->
            val arr = history.marks.getOrNull(si) as? Mark.Arrow
            if (arr != null) {
                val ts = EditorLogic.screen(arr.a, fit0)
                val te = EditorLogic.screen(arr.b, fit0)
                val r = 22f * density
                when {
                    // The tail is tested first, so when both ends lie within the radius the tail
                    // is the one that moves.
                    Math.hypot(
                        (ts.x - p0.x).toDouble(), (ts.y - p0.y).toDouble(),
                    ).toFloat() < r -> movingMark = Moving.ArrEnd(si, true)
                    Math.hypot((te.x - p0.x).toDouble(), (te.y - p0.y).toDouble()).toFloat() < r -> {
                        movingMark = Moving.ArrEnd(si, false)
                    }
                }
            }
        }
        if (movingMark == null) {
            val hitNum = EditorLogic.hitNumber(history.marks, p0, fit0)
            // Numbers take priority over arrows; arrows are hit-tested only when no number is hit.
            val hitArr = if (hitNum == null) EditorLogic.hitArrow(history.marks, p0, fit0) else null
            when {
                hitNum != null -> movingMark = Moving.Num(hitNum)
                hitArr != null -> {
                    val arr = history.marks[hitArr] as Mark.Arrow
                    movingMark = Moving.Arr(hitArr, arr.a, arr.b)
                    // Grabbing an arrow body also selects it, so its endpoints become draggable on
                    // the next gesture.
                    writeSelArrow(selArrowDelegate, hitArr)
                }
            }
        }
    }

    // This is non-null only when Arrow or Number is active and nothing was grabbed. It is the
    // normalized start of a new mark, and release commits only while it is set.
    var arrowStartN: Pt? =
        if ((readTool(toolDelegate) == Tool.Arrow || readTool(toolDelegate) == Tool.Number) &&
            movingMark == null
        ) {
            EditorLogic.norm(p0, fit0)
        } else {
            null
        }

    while (true) {
        val event: PointerEvent = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.size >= 2) {
            // On the first two-finger frame, every grab and the pending new mark are dropped so
            // release will not commit anything. The zoom and pan snapshots are retaken.
            if (!pinching) {
                pinching = true
                // Abandon move-like states in favor of pinch.
                movingMark = null
                boxHandle = null
                boxMove = false
                quadDragIdx = -1
                quadDragMove = false
                arrowStartN = null
                writeDragStart(dragStartDelegate, null)
                writeDragNow(dragNowDelegate, null)
                zoomAtStart = readZoom(zoomDelegate)
                panXAtStart = readPanX(panXDelegate)
                panYAtStart = readPanY(panYDelegate)
            }
            val scale = event.calculateZoom()
            // calculateZoom gives the change since the previous event, so the current zoom is
            // multiplied by it and then clamped.
            val newZoom = EditorLogic.clampZoom(readZoom(zoomDelegate) * scale)
            // When zooming in, adjust the crop box for the new zoom.
            val rc = readCropBox(cropBoxDelegate)
            // The box is adjusted only while zooming in; zooming out leaves it unchanged.
            if (rc != null && newZoom > readZoom(zoomDelegate)) {
                writeCropBox(cropBoxDelegate, EditorLogic.boxOnZoom(rc, readZoom(zoomDelegate), newZoom))
            }
            // Pan by the pinch centroid's movement (calculatePan is centroid-anchored).
            val pan = event.calculatePan()
            writeZoom(zoomDelegate, newZoom)
            // At zoom 1 or below, pan is reset to zero so the image recenters instead of keeping
            // an offset.
            if (newZoom > 1f) {
                writePanX(panXDelegate, readPanX(panXDelegate) + pan.x)
                writePanY(panYDelegate, readPanY(panYDelegate) + pan.y)
            } else {
                writePanX(panXDelegate, 0f)
                writePanY(panYDelegate, 0f)
            }
            event.changes.forEach { it.consume() }
            continue
        }

        // If the original pointer is missing from the event, the loop breaks and the previews are
        // cleared with nothing committed.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        // Once a pinch has started, the gesture never returns to editing; it only waits for the
        // original finger to lift.
        if (pinching) {
            if (!change.pressed) break
            change.consume()
            continue
        }
        // Map at the CURRENT (possibly zoomed/panned) fit, so zoomed drawing lands where the
        // finger is.
        val fit = fitRect(histDelegate, viewDelegate, zoomDelegate, panXDelegate, panYDelegate)
            ?: break
        val p1 = Pt(change.position.x, change.position.y)
        val dx = p1.x - p0.x
        val dy = p1.y - p0.y
        if (Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() > 4f) moved = true
        // The pixel delta becomes a fraction of the fit rect. For example, dx = 80 on an 800 px
        // wide fit gives vdx = 0.1.
        val vdx = dx / fit.w
        val vdy = dy / fit.h
        val mov = movingMark

        if (boxHandle != null && boxAtStart != null) {
            // The 36 px minimum box size is expressed in fit-rect units so it matches the box's
            // coordinates.
            val resized = EditorLogic.resize(
                boxAtStart!!, boxHandle!!, vdx, vdy, 36f / fit.w, 36f / fit.h,
            )
            writeCropBox(cropBoxDelegate, resized)
        } else if (boxMove && boxAtStart != null) {
            writeCropBox(cropBoxDelegate, EditorLogic.moveBox(boxAtStart!!, vdx, vdy))
        } else if (quadDragIdx >= 0 && quadAtStart != null) {
            val nq = quadAtStart!!.toMutableList()
            // The corner is clamped to 0..1 on each axis.
            nq[quadDragIdx] =
                Pt(
                    (quadAtStart!![quadDragIdx].x + vdx).coerceIn(0f, 1f),
                    (quadAtStart!![quadDragIdx].y + vdy).coerceIn(0f, 1f),
                )
            writeQuad(quadDelegate, nq)
        } else if (quadDragMove && quadAtStart != null) {
            // Each point is clamped separately, so dragging the quad into an edge flattens it
            // against that edge rather than stopping the whole quad.
            writeQuad(
                quadDelegate,
                quadAtStart!!.map { q ->
                    Pt(
                        (q.x + vdx).coerceIn(0f, 1f), (q.y + vdy).coerceIn(0f, 1f),
                    )
                },
            )
        } else if (mov is Moving.Num) {
            val m = history.marks[mov.i] as? Mark.Number
            if (m != null) {
                // The number jumps to the finger's current position rather than keeping its grab
                // offset, and it keeps its value m.n.
                history.replaceMark(mov.i, Mark.Number(EditorLogic.norm(p1, fit), m.n))
                writeRev(revDelegate, readRev(revDelegate) + 1)
            }
        } else if (mov is Moving.Arr) {
            // Both endpoints shift by the total delta from their touch-down positions, without
            // clamping.
            val nn = Mark.Arrow(
                Pt(mov.a.x + vdx, mov.a.y + vdy), Pt(mov.b.x + vdx, mov.b.y + vdy),
            )
            history.replaceMark(mov.i, nn)
            writeRev(revDelegate, readRev(revDelegate) + 1)
        } else if (mov is Moving.ArrEnd) {
            val existing = history.marks.getOrNull(mov.i) as? Mark.Arrow
            if (existing != null) {
                val nn = EditorLogic.norm(p1, fit)
                // tail means endpoint a, the one stored first.
                if (mov.tail) {
                    history.replaceMark(mov.i, Mark.Arrow(nn, existing.b))
                } else {
                    history.replaceMark(mov.i, Mark.Arrow(existing.a, nn))
                }
                writeRev(revDelegate, readRev(revDelegate) + 1)
            }
        } else if (readTool(toolDelegate) == null && readZoom(zoomDelegate) > 1f) {
            // Pan the zoomed canvas (single-finger).
            writePanX(panXDelegate, panXAtStart + dx)
            writePanY(panYDelegate, panYAtStart + dy)
        } else if (arrowStartN != null && readTool(toolDelegate) == Tool.Arrow) {
            // Show the in-progress arrow as a preview.
            writeDragStart(dragStartDelegate, arrowStartN)
            writeDragNow(dragNowDelegate, EditorLogic.norm(p1, fit))
        }

        change.consume()
        if (!change.pressed) {
            // Commit on release, measured against the current fit.
            val fitE = fitRect(histDelegate, viewDelegate, zoomDelegate, panXDelegate, panYDelegate)
                ?: fit
            val end = EditorLogic.norm(p1, fitE)
            // Only a gesture that grabbed nothing can create a mark.
            if (movingMark == null && boxHandle == null && !boxMove && quadDragIdx < 0 &&
                !quadDragMove
            ) {
                when (readTool(toolDelegate)) {
                    Tool.Arrow -> {
                        val s = arrowStartN
                        // arrowLongEnough filters out taps and tiny drags; these instead clear the
                        // selection.
                        if (s != null && EditorLogic.arrowLongEnough(s, end)) {
                            history.add(Mark.Arrow(s, end))
                            // Auto-select the new arrow so its endpoints can be fine-tuned at
                            // once.
                            writeSelArrow(selArrowDelegate, history.marks.lastIndex)
                            writeRev(revDelegate, readRev(revDelegate) + 1)
                        } else {
                            writeSelArrow(selArrowDelegate, null)
                        }
                    }
                    // The number is placed at the release point, and its value comes from
                    // nextNumber over the existing marks.
                    Tool.Number -> if (arrowStartN != null) {
                        history.add(Mark.Number(end, EditorLogic.nextNumber(history.marks)))
                        writeRev(revDelegate, readRev(revDelegate) + 1)
                    }
                    // A tap without a tool clears the arrow selection.
                    null -> if (!moved) writeSelArrow(selArrowDelegate, null)
                    else -> Unit
                }
            }
            writeDragStart(dragStartDelegate, null)
            writeDragNow(dragNowDelegate, null)
            writeDragStart(dragStartDelegate, null)
            writeDragNow(dragNowDelegate, null)
            return
        }
    }
    // This is reached only through a break, after a lost pointer or a null fit, and clears the
    // previews with nothing committed.
    writeDragStart(dragStartDelegate, null)
    writeDragNow(dragNowDelegate, null)
}

// State helpers - read/write the MutableState delegates from the suspend gesture coroutine.
private fun AwaitPointerEventScope.writeZoom(d: MutableFloatState, v: Float) {
    d.value = v
}

private fun AwaitPointerEventScope.readZoom(d: MutableFloatState): Float = d.value

private fun AwaitPointerEventScope.writePanX(d: MutableFloatState, v: Float) {
    d.value = v
}

private fun AwaitPointerEventScope.readPanX(d: MutableFloatState): Float = d.value

private fun AwaitPointerEventScope.writePanY(d: MutableFloatState, v: Float) {
    d.value = v
}

private fun AwaitPointerEventScope.readPanY(d: MutableFloatState): Float = d.value

private fun AwaitPointerEventScope.readCropBox(d: MutableState<Rc?>): Rc? = d.value
private fun AwaitPointerEventScope.writeCropBox(d: MutableState<Rc?>, v: Rc?) {
    d.value = v
}

private fun AwaitPointerEventScope.readTool(d: MutableState<Tool?>): Tool? = d.value
private fun AwaitPointerEventScope.readQuad(d: MutableState<List<Pt>?>): List<Pt>? =
    d.value

private fun AwaitPointerEventScope.writeQuad(d: MutableState<List<Pt>?>, v: List<Pt>?) {
    d.value = v
}

private fun AwaitPointerEventScope.readSelArrow(d: MutableState<Int?>): Int? = d.value
private fun AwaitPointerEventScope.writeSelArrow(d: MutableState<Int?>, v: Int?) {
    d.value = v
}

private fun AwaitPointerEventScope.writeDragStart(d: MutableState<Pt?>, v: Pt?) {
    d.value = v
}

private fun AwaitPointerEventScope.writeDragNow(d: MutableState<Pt?>, v: Pt?) {
    d.value = v
}

/**
 * In this file writeRev is only called with readRev + 1, so the value acts as a counter of history
 * edits.
 */
private fun AwaitPointerEventScope.writeRev(d: MutableState<Int>, v: Int) {
    d.value = v
}

private fun AwaitPointerEventScope.readRev(d: MutableState<Int>): Int = d.value
