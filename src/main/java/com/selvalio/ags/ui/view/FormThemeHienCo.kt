package com.selvalio.ags.ui.view

/** Theme đang có sẵn: id, tên và trạng thái. */
data class FormThemeHienCo(
    val id: Int,
    val ten: String,
    val status: String,
)
