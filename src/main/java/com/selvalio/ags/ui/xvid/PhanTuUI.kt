/*
 * Holds the selection and drag state of a UI element as Compose state, so changing most fields
 * triggers recomposition; keoHuy, hopKhoa and hops are plain fields that do not.
 */
package com.selvalio.ags.ui.xvid

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

/** Trạng thái thao-tác phần tử UI (chọn / kéo / hitbox). */
class PhanTuUI {
    var sel by mutableStateOf<String?>(null)
    var keo by mutableStateOf<KeoTam?>(null)
    var tinh by mutableStateOf<KeoTam?>(null)
    var bong by mutableStateOf<ImageBitmap?>(null)
    var keoHuy = false
    var doiTen by mutableStateOf<Boolean>(false)
    var viTri by mutableStateOf<Boolean>(false)
    var suaChu by mutableStateOf<Boolean>(false)
    var luoi by mutableStateOf<String?>(null)
    internal var hopKhoa = ""; internal var hops: List<AgsvCham.Hop> = emptyList()

    /**
     * Does nothing unless a drag is active; otherwise marks keoHuy, then clears keo and bong.
     */
    fun huyKeo() { if (keo != null) { keoHuy = true; keo = null; bong = null } }
}
