/*
 * Full-screen image editor shown over the chat. It decodes the file, keeps committed edits in an
 * UndoHistory, and shows a preview rendered from the history's image, its marks and the marks
 * still being edited. Choosing a tool first commits the current tool's edits, then places a box or
 * quad inside the part of the image now on screen. Gestures on the canvas go to editorGesture.
 * Undo, commit and gestures bump rev so the cached preview is rebuilt, and Xong hands the history
 * and every tool setting to saveAndFinish in a coroutine.
 */
package com.selvalio.ags.ui.chat.editor

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch

/**
 * Màn sửa ảnh phủ lên chat: làm mờ, đánh số, mũi tên, gạch chéo, hình, chữ, cắt, hoàn tác.
 * Lưu đè [file] (PNG) rồi gọi [onDone]; [onDismiss] đóng màn (cả khi lưu lỗi).
 */
@Composable
fun ImageEditorScreen(file: File, onDone: (File) -> Unit, onDismiss: () -> Unit) {
    // Decoded once per file. A null result closes the screen from a LaunchedEffect, so onDismiss
    // is not called during composition.
    val bmp = remember(file) { loadEditorImage(file) }
    if (bmp == null) {
        LaunchedEffect(file) { onDismiss() }
        return
    }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    // Keyed on the bitmap, so a new image starts a fresh history.
    val hist = remember(bmp) { mutableStateOf(UndoHistory(bmp)) }
    val view = remember { mutableStateOf(IntSize.Zero) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val panX = remember { mutableFloatStateOf(0f) }
    val panY = remember { mutableFloatStateOf(0f) }
    // Box in image fractions from 0 to 1, shared by the crop, censor, text and shape tools; the
    // canvas maps it onto the fitted image rect.
    val cropBox = remember { mutableStateOf<Rc?>(null) }
    val tool = remember { mutableStateOf<Tool?>(null) }
    val quad = remember { mutableStateOf<List<Pt>?>(null) }
    val selArrow = remember { mutableStateOf<Int?>(null) }
    val dragStart = remember { mutableStateOf<Pt?>(null) }
    val dragNow = remember { mutableStateOf<Pt?>(null) }
    // Counter bumped after every history change so the remembered preview below is rebuilt.
    val rev = remember { mutableStateOf(0) }
    val censorPixel = remember { mutableStateOf(true) }
    val censorStrength = remember { mutableFloatStateOf(0.5f) }
    val crossWidth = remember { mutableFloatStateOf(0.3f) }
    // crossColor, like textColor and shapeStroke, is an index into EditorPalette.colors set by
    // Palette.
    val crossColor = remember { mutableStateOf(0) }
    val textValue = remember { mutableStateOf("") }
    val textColor = remember { mutableStateOf(12) }
    // A negative value means no text background; the Nền chip toggles between -1 and 15.
    val textBg = remember { mutableStateOf(-1) }
    val textSize = remember { mutableFloatStateOf(40f) }
    val textFont = remember { mutableStateOf(0) }
    val shapeKind = remember { mutableStateOf(0) }
    val shapeFill = remember { mutableStateOf(-1) }
    val shapeStroke = remember { mutableStateOf(0) }
    val shapeDash = remember { mutableStateOf(0) }
    val shapeWidth = remember { mutableFloatStateOf(0.2f) }

    // Dấu đang chỉnh (tứ giác, ô của công cụ): vẽ thử lên ảnh, vào lịch sử khi đổi công cụ.
    fun pending(): List<Mark> = buildList {
        quad.value?.let { add(Mark.Cross(it, crossWidth.floatValue.toDouble(), crossColor.value)) }
        val r = cropBox.value ?: return@buildList
        when (tool.value) {
            Tool.Censor -> add(Mark.Censor(r, censorPixel.value, censorStrength.floatValue.toDouble()))
            Tool.Text -> if (textValue.value.isNotBlank()) add(Mark.Text(r, textValue.value, textColor.value,
                textBg.value, textSize.floatValue.toDouble(), textFont.value))
            Tool.Shape -> add(Mark.Shape(r, shapeKind.value, shapeFill.value, shapeStroke.value, shapeDash.value,
                shapeWidth.floatValue.toDouble()))
            else -> Unit
        }
    }

    // Dấu đang chỉnh vào lịch sử; ô cắt thì nướng ảnh mới (hoàn tác được).
    fun commit() {
        val h = hist.value
        pending().forEach(h::add)
        // Pending marks are added before the bake, so they are flattened into the cropped image. A
        // box covering the whole image, Rc(0, 0, 1, 1), bakes nothing.
        cropBox.value?.takeIf { tool.value == Tool.Crop && it != Rc(0f, 0f, 1f, 1f) }?.let { h.bake(EditorRender.render(h.image, h.marks, it)) }
        // Clears edit state so the next commit does not add the same marks twice.
        quad.value = null; cropBox.value = null; textValue.value = ""; selArrow.value = null
        rev.value += 1
    }

    // Commit runs first, so switching tools keeps the previous edits; tapping the active tool
    // deselects it.
    fun pick(t: Tool) {
        commit()
        tool.value = if (tool.value == t) null else t
        // Before the canvas has a size there is no fit rect, so the tool is selected without a
        // starting box or quad.
        val fit = fitRect(hist, view, zoom, panX, panY) ?: return
        // New boxes are placed inside the part of the image visible at the current zoom and pan.
        val vis = EditorLogic.visibleRect(fit, view.value.width.toFloat(), view.value.height.toFloat())
        val img = hist.value.image
        when (tool.value) {
            Tool.Crop, Tool.Censor -> cropBox.value = EditorLogic.newBox(vis, t == Tool.Crop)
            Tool.Shape -> cropBox.value = EditorLogic.newShapeBox(vis, img.width.toFloat(), img.height.toFloat())
            Tool.Text -> cropBox.value = EditorLogic.newTextBox(vis)
            Tool.Cross -> quad.value = EditorLogic.newQuad(vis)
            else -> Unit
        }
    }

    // Back and the close button both dismiss without saving.
    BackHandler(onBack = onDismiss)
    Column(Modifier.fillMaxSize().background(Color.Black).statusBarsPadding().navigationBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Đóng", tint = Color.White) }
            Box(Modifier.weight(1f))
            // Undo clears the arrow selection because its index may no longer point at an arrow.
            IconButton(onClick = { hist.value.undo(); selArrow.value = null; rev.value += 1 }, enabled = hist.value.canUndo) {
                Icon(Icons.AutoMirrored.Filled.Undo, "Hoàn tác", tint = Color.White)
            }
            Text("Xong", color = Color.Black, fontSize = 14.sp, modifier = Modifier.padding(8.dp).clip(RoundedCornerShape(50))
                .background(Color(0xFFB5F23D)).clickable {
                    // Only the censor box is committed before saving; the other tools' pending
                    // state is passed to saveAndFinish as live state holders.
                    if (tool.value == Tool.Censor) commit()
                    scope.launch {
                        saveAndFinish(onDone, file, onDismiss, hist.value, quad, crossWidth, crossColor, tool, cropBox,
                            textValue, textColor, textBg, textSize, textFont, shapeKind, shapeFill, shapeStroke, shapeDash, shapeWidth)
                    }
                }.padding(horizontal = 14.dp, vertical = 6.dp))
        }
        val extra = pending()
        // Rebuilt when rev changes or when the pending list is no longer equal to the last one.
        // Slider moves and box drags therefore redraw without touching the history.
        val preview = remember(rev.value, extra) { EditorRender.render(hist.value.image, hist.value.marks + extra, null).asImageBitmap() }
        // onSizeChanged feeds view, which fitRect needs. pointerInput restarts when density
        // changes, and each gesture goes to editorGesture with the history object current when
        // that gesture starts.
        Canvas(Modifier.weight(1f).fillMaxWidth().clipToBounds().onSizeChanged { view.value = it }
            .semantics { contentDescription = "Ảnh đang sửa" }
            .pointerInput(density) {
                awaitEachGesture {
                    editorGesture(hist.value, hist, view, zoom, panX, panY, cropBox, tool, density, quad, selArrow, dragStart, dragNow, rev)
                }
            }) {
            // Nothing is drawn until the canvas has a size.
            val fit = fitRect(hist, view, zoom, panX, panY) ?: return@Canvas
            fun at(p: Pt) = EditorLogic.screen(p, fit).let { Offset(it.x, it.y) }
            drawImage(preview, dstOffset = IntOffset(fit.l.toInt(), fit.t.toInt()), dstSize = IntSize(fit.w.toInt(), fit.h.toInt()))
            cropBox.value?.let { b ->
                val r = Rc(fit.l + b.l * fit.w, fit.t + b.t * fit.h, b.w * fit.w, b.h * fit.h)
                drawRect(Color.White, Offset(r.l, r.t), Size(r.w, r.h), style = Stroke(2 * density))
                // The text box gets only the four edge-midpoint handles; other boxes get all
                // eight.
                val hs = if (tool.value == Tool.Text) listOf(Handle.T, Handle.R, Handle.B, Handle.L) else Handle.values().toList()
                hs.forEach { h -> handlePoint(h, r).let { drawCircle(Color.White, 6 * density, Offset(it.x, it.y)) } }
            }
            quad.value?.forEach { drawCircle(Color.White, 6 * density, at(it)) }
            val s = dragStart.value
            val e = dragNow.value
            // Line from the drag start to the current point while a drag is under way.
            if (s != null && e != null) drawLine(Color(0xFFB80505), at(s), at(e), 4 * density)
            (selArrow.value?.let { hist.value.marks.getOrNull(it) } as? Mark.Arrow)?.let { a ->
                listOf(a.a, a.b).forEach { drawCircle(Color.White, 7 * density, at(it), style = Stroke(2 * density)) }
            }
        }
        // commit is passed so the Áp dụng chips can commit without switching tools.
        ToolOptions(tool.value, ::commit, censorPixel, censorStrength, crossWidth, crossColor, textValue, textColor, textBg,
            textSize, textFont, shapeKind, shapeStroke, shapeDash, shapeWidth)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each tool in Tool.entries gets a chip; the active one is highlighted, and tapping a
            // chip calls pick.
            Tool.entries.forEach { t ->
                Text(t.title, color = if (tool.value == t) Color.Black else Color.White, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(if (tool.value == t) Color(0xFFB5F23D) else Color.White.copy(alpha = 0.12f))
                        .clickable { pick(t) }.padding(horizontal = 12.dp, vertical = 7.dp))
            }
        }
    }
}

/** Tuỳ chọn của công cụ đang chọn. */
@Composable
private fun ToolOptions(
    tool: Tool?, commit: () -> Unit, censorPixel: MutableState<Boolean>, censorStrength: MutableFloatState,
    crossWidth: MutableFloatState, crossColor: MutableState<Int>, textValue: MutableState<String>, textColor: MutableState<Int>,
    textBg: MutableState<Int>, textSize: MutableFloatState, textFont: MutableState<Int>, shapeKind: MutableState<Int>,
    shapeStroke: MutableState<Int>, shapeDash: MutableState<Int>, shapeWidth: MutableFloatState,
) {
    // A sel of -1 highlights no chip, which turns a single-label Choice into a plain button.
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        when (tool) {
            Tool.Censor -> Row(verticalAlignment = Alignment.CenterVertically) {
                Choice(listOf("Pixel", "Mờ"), if (censorPixel.value) 0 else 1) { censorPixel.value = it == 0 }
                Slider(censorStrength.floatValue, { censorStrength.floatValue = it }, Modifier.weight(1f), thumb = sliderThumbLambda)
                Choice(listOf("Áp dụng"), -1) { commit() }
            }
            Tool.Cross -> {
                Palette(crossColor.value) { crossColor.value = it }
                Slider(crossWidth.floatValue, { crossWidth.floatValue = it }, thumb = sliderThumbLambda)
            }
            Tool.Shape -> {
                Choice(EditorPalette.shapeKinds, shapeKind.value) { shapeKind.value = it }
                Choice(EditorPalette.dashKinds, shapeDash.value) { shapeDash.value = it }
                Palette(shapeStroke.value) { shapeStroke.value = it }
                Slider(shapeWidth.floatValue, { shapeWidth.floatValue = it }, thumb = sliderThumbLambda)
            }
            Tool.Text -> {
                TextField(textValue.value, { textValue.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Chữ") })
                Palette(textColor.value) { textColor.value = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    fontSizeIconLambda()
                    // Text size runs from 20 to 120; the other sliders keep Slider's default range
                    // of 0 to 1.
                    Slider(textSize.floatValue, { textSize.floatValue = it }, Modifier.weight(1f), valueRange = 20f..120f, thumb = sliderThumbLambda)
                    // Cycles the font index, wrapping to 0 after the last entry of
                    // EditorPalette.textFonts.
                    IconButton(onClick = { textFont.value = (textFont.value + 1) % EditorPalette.textFonts.size }, content = textIconLambda)
                    Choice(listOf("Nền"), if (textBg.value >= 0) 0 else -1) { textBg.value = if (textBg.value >= 0) -1 else 15 }
                }
            }
            Tool.Crop -> Choice(listOf("Áp dụng"), -1) { commit() }
            else -> Unit
        }
    }
}

/**
 * Row of chips in which the chip whose index equals sel is brighter; a tap reports that chip's
 * index.
 */
@Composable
private fun Choice(labels: List<String>, sel: Int, onPick: (Int) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { i, l ->
            Text(l, color = Color.White, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(50))
                .background(if (i == sel) Color.White.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.1f))
                .clickable { onPick(i) }.padding(horizontal = 10.dp, vertical = 5.dp))
        }
    }
}

/**
 * One swatch per EditorPalette.colors entry; the selected index gets a thicker, fully opaque
 * border.
 */
@Composable
private fun Palette(sel: Int, onPick: (Int) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        EditorPalette.colors.forEachIndexed { i, c ->
            Box(Modifier.size(24.dp).clip(CircleShape).background(Color(c))
                .border(if (i == sel) 3.dp else 1.dp, Color.White.copy(alpha = if (i == sel) 1f else 0.4f), CircleShape).clickable { onPick(i) })
        }
    }
}

/** Khung ảnh trên màn (đã tính lề, zoom, pan); null khi khung xem chưa có kích thước. */
internal fun fitRect(
    hist: MutableState<UndoHistory<Bitmap>>, view: MutableState<IntSize>,
    zoom: MutableFloatState, panX: MutableFloatState, panY: MutableFloatState,
): Rc? {
    // Returns null until layout has given the canvas a positive size, which callers treat as
    // nothing to draw or place.
    val v = view.value
    if (v.width <= 0 || v.height <= 0) return null
    val img = hist.value.image
    return EditorLogic.fitWithZoom(img.width.toFloat(), img.height.toFloat(), v.width.toFloat(), v.height.toFloat(),
        zoom.floatValue, panX.floatValue, panY.floatValue)
}

/** Vị trí tay nắm [h] trên ô [r]: bốn góc và trung điểm bốn cạnh. */
internal fun handlePoint(h: Handle, r: Rc): Pt = when (h) {
    Handle.TL -> Pt(r.l, r.t)
    Handle.T -> Pt(r.cx, r.t)
    Handle.TR -> Pt(r.r, r.t)
    Handle.R -> Pt(r.r, r.cy)
    Handle.BR -> Pt(r.r, r.b)
    Handle.B -> Pt(r.cx, r.b)
    Handle.BL -> Pt(r.l, r.b)
    Handle.L -> Pt(r.l, r.cy)
}
