package com.selvalio.ags.ui.view

/** Trạng thái lưu lại để hoàn tác: văn bản, các mục đã chọn và ô khác. */
internal class UndoState(val text: String?, val picked: Set<String>?, val other: String?)
