package com.selvalio.ags.ui.chat

/** Kiểu toast — thành công / thông tin / lỗi. */
enum class ToastKind { Success, Info, Error }
