package com.selvalio.ags.ui.chat

/** Kiểu toast — thành công / thông tin / lỗi; quyết định biểu tượng, màu, rung và thời gian hiện. */
enum class ToastKind { Success, Info, Error }
