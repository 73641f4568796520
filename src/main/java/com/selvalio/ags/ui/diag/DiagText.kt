package com.selvalio.ags.ui.diag

/**
 * Copy tiếng Việt cho màn "Ý kiến" / luồng "Báo lỗi".
 */
internal object DiagText {
    fun hint(loai: String) = if (loai == "bao_loi") "Bạn gặp lỗi gì? Đang làm gì thì bị?" else HINT_NOTE

    // Nhãn 3 loại gửi
    val LOAI = listOf("bao_loi" to "Báo lỗi", "cam_on" to "Cảm ơn", "gop_y" to "Góp ý")

    // Thứ tự hỏi loại
    val ASK = listOf("bao_loi" to "Gửi báo lỗi", "gop_y" to "Góp ý", "cam_on" to "Cảm ơn")
    /**
     * hint() repeats this literal for bao_loi instead of using the constant, so edit both
     * together.
     */
    const val HINT_BUG = "Bạn gặp lỗi gì? Đang làm gì thì bị?"
    const val HINT_NOTE = "Lời nhắn"

    // Chrome
    const val TITLE = "Ý kiến"
    const val SEND = "Gửi"
    const val CANCEL = "Huỷ"
    /**
     * DiagApi attaches the log and images only for bao_loi.
     */
    const val FOOTER =
        "Nhật ký hoạt động của app và ảnh bạn chọn được gửi kèm để đội AGS tìm ra lỗi."
}
