package com.selvalio.ags.ui.view

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Giải mã file ảnh thành ImageBitmap; null nếu không giải mã được. */
private suspend fun decodeFormImage(f: File): ImageBitmap? = runCatching { BitmapFactory.decodeFile(f.path)?.asImageBitmap() }.getOrNull()
