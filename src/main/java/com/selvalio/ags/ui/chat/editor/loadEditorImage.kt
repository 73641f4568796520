/*
 * Loads an editor bitmap from a file through EditorRender.load, which may return null.
 */
package com.selvalio.ags.ui.chat.editor

import android.graphics.Bitmap
import java.io.File

internal fun loadEditorImage(file: File): Bitmap? = EditorRender.load(file)
