package com.selvalio.ags.ui.view

import androidx.compose.ui.graphics.ImageBitmap

/** Một mảnh màn kèm ảnh của nó. */
private class LiveFrame(val shot: Shot, val image: ImageBitmap)
