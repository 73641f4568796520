package com.selvalio.ags.ui.view

/**
 * Chuột ảo — điểm chỉ trên nội dung tương tác.
 */
data class ChuotAo(
    val x: Int,
    val y: Int,
    /** Khung của phần tử có tiêu điểm. */
    val width: Double,
    val height: Double
)
