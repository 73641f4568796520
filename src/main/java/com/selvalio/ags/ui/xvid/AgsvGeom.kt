package com.selvalio.ags.ui.xvid

/** Tham số biến hình: độ mờ (a), dịch ngang, tỉ lệ, góc xoay, cắt và lớp chồng. */
data class AgsvGeom(
    val a: Double = 1.0,
    val dx: Double = 0.0,
    val scale: Double = 1.0,
    val rot: Double = 0.0,
    val clip: Double = -1.0,
    val overlay: String = ""
)
