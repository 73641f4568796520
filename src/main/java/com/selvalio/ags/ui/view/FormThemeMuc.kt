package com.selvalio.ags.ui.view

/** Một theme trong danh mục: loi != null = item lỗi; `mau` = item mẫu; `macDinh` = theme mặc định. */
data class FormThemeMuc(
    val ten: String,
    val moTa: String,
    val cho: Boolean,
    val mau: Boolean = false,
    val macDinh: Boolean,
    val loi: String?,
    val theme: FormTheme?,
)
