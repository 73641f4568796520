package com.selvalio.ags.ui.xvid

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Nguồn ảnh xem trước: `a` và `truoc` giữ trong state Compose;
 * `ky` là khoá đi kèm (không phải state).
 */
class NguonXemTruoc {
    var a by mutableStateOf<Bitmap?>(null)
    var truoc by mutableStateOf<Bitmap?>(null)
    /**
     * Assigning ky triggers no recomposition, unlike a and truoc.
     */
    var ky = ""
}
