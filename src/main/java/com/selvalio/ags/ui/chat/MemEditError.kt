package com.selvalio.ags.ui.chat

/** Lỗi khi sửa bộ nhớ, kèm thông báo [msg]. */
class MemEditError(msg: String) : Exception(msg)
