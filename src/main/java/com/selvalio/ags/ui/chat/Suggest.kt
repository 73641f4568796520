/*
 * Holds a suggestion's id, uri and thumbnail; createdAt defaults to the construction time in
 * milliseconds.
 */
package com.selvalio.ags.ui.chat

import android.graphics.Bitmap
import android.net.Uri

import java.io.File

class Suggest(
    val id: Long,
    val uri: Uri,
    val thumb: Bitmap,
    val createdAt: Long = System.currentTimeMillis(),
    val maxSeconds: Int? = null,
    val owned: File? = null,
)
