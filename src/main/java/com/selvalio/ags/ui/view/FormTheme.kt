package com.selvalio.ags.ui.view

/**
 * Một "theme" thiết kế cho form: màu, viền, bo góc, chữ và ảnh nền.
 */
data class FormTheme(
    val ten: String,
    val moTa: String? = null,

    val cheDo: String,

    val nen: FormFill,
    val the: FormFill,
    val nhan: FormFill,

    val chu: String,
    val chuPhu: String,
    val chuTrenNhan: String,
    val loi: String,

    val vienMau: String,
    val boForm: Int,
    val boThe: Int,
    val boO: Int,
    val boNut: Int,
    val vienDay: Int,

    val theTrong: Double,
    val coCauHoi: Int,

    val kieuChu: String,

    val doNoi: Double,
    val khoang: Double,

    val anh: String? = null,

    val anhPhu: String? = null,
    val anhViTri: String? = null,

    val phuMau: String? = null,
    val phuDo: Double? = null,
) {
    // Theme có ảnh nền khi trường "anh" trỏ tới "nen.jpg".
    val coAnh: Boolean get() = anh == "nen.jpg"
}
