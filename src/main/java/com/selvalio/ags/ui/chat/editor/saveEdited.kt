/*
 * Flattens the editor's current state into a PNG file. Any cross, text or shape still being placed
 * is turned into a pending mark. Pending marks are appended after the history's marks, and the
 * whole list is rendered over the history image. The output is cropped only while the crop tool is
 * active, then saved to the file.
 */
package com.selvalio.ags.ui.chat.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File

internal fun saveEdited(
    h: UndoHistory<Bitmap>, file: File,
    quad: MutableState<List<Pt>?>, crossWidth: MutableFloatState, crossColor: MutableState<Int>,
    tool: MutableState<Tool?>, cropBox: MutableState<Rc?>,
    textValue: MutableState<String>, textColor: MutableState<Int>, textBg: MutableState<Int>,
    textSize: MutableFloatState, textFont: MutableState<Int>,
    shapeKind: MutableState<Int>, shapeFill: MutableState<Int>,
    shapeStroke: MutableState<Int>, shapeDash: MutableState<Int>, shapeWidth: MutableFloatState,
): Boolean {
    val pending = buildList {
        quad.value?.let { add(Mark.Cross(it, crossWidth.floatValue.toDouble(), crossColor.value)) }
        // cropBox doubles as the placement rectangle for the text and shape tools; blank or
        // whitespace-only text adds no mark.
        if (tool.value == Tool.Text) {
            cropBox.value?.let { r ->
                if (textValue.value.isNotBlank())
                    add(Mark.Text(r, textValue.value, textColor.value, textBg.value, textSize.floatValue.toDouble(), textFont.value))
            }
        }
        if (tool.value == Tool.Shape) {
            cropBox.value?.let { r ->
                add(Mark.Shape(r, shapeKind.value, shapeFill.value, shapeStroke.value, shapeDash.value, shapeWidth.floatValue.toDouble()))
            }
        }
    }
    // Pending marks come after the history's marks in the list, and cropBox is passed as the crop
    // only when the active tool is Crop.
    val out = EditorRender.render(h.image, h.marks + pending,
        if (tool.value == Tool.Crop) cropBox.value else null)
    // This Boolean is the success flag saveAndFinish checks before calling onDone.
    return EditorRender.savePng(out, file)
}
