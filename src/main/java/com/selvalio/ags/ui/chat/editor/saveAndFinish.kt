/*
 * Writes the edited image to disk on the IO dispatcher by way of saveEdited. All editor state is
 * passed through unchanged. The file goes to onDone only when the save reports success, and
 * onDismiss runs either way.
 */
package com.selvalio.ags.ui.chat.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAndFinish(
    onDone: (File) -> Unit, file: File, onDismiss: () -> Unit,
    h: UndoHistory<Bitmap>, quad: MutableState<List<Pt>?>,
    crossWidth: MutableFloatState, crossColor: MutableState<Int>,
    tool: MutableState<Tool?>, cropBox: MutableState<Rc?>,
    textValue: MutableState<String>, textColor: MutableState<Int>, textBg: MutableState<Int>,
    textSize: MutableFloatState, textFont: MutableState<Int>,
    shapeKind: MutableState<Int>, shapeFill: MutableState<Int>,
    shapeStroke: MutableState<Int>, shapeDash: MutableState<Int>, shapeWidth: MutableFloatState,
) {
    // Rendering and PNG writing run away from the caller's thread; this suspends until saveEdited
    // returns its success flag.
    val ok = withContext(Dispatchers.IO) {
        saveEdited(h, file, quad, crossWidth, crossColor, tool, cropBox,
            textValue, textColor, textBg, textSize, textFont,
            shapeKind, shapeFill, shapeStroke, shapeDash, shapeWidth)
    }
    if (ok) onDone(file)
    // Runs after success and failure alike, so the editor is dismissed even when nothing was
    // written.
    onDismiss()
}
