/*
 * One attachable image with label, bytes, preview bitmap and a Compose-observable on flag that
 * starts true.
 */
package com.selvalio.ags.ui.diag

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class Shot(val label: String, val bytes: ByteArray, val bmp: Bitmap) {
    var on by mutableStateOf(true)
}
