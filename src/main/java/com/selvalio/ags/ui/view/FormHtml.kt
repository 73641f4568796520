package com.selvalio.ags.ui.view

/**
 * Logic thuần cho các kiểu ô chỉ-xem `html`/`media` của biểu mẫu.
 */
object FormHtml {

    /** Kiểu CHỈ-XEM — không có ô nhập giá trị. */
    val viewOnlyTypes: Set<String> = setOf("media", "html")

    /** true nếu [type] thuộc [viewOnlyTypes]. */
    fun isViewOnly(type: String): Boolean = type in viewOnlyTypes

    /**
     * Thân `html` để hiển thị: không phải chuỗi ⇒ rỗng; chuẩn hoá xuống dòng `\r\n`/`\r` về `\n`
     * rồi cắt khoảng trắng hai đầu.
     */
    fun displayText(raw: Any?): String {
        val s = raw as? String ?: return ""
        return s.replace("\r\n", "\n").replace("\r", "\n").trim()
    }

    /** Ô `html` có thân rỗng sau chuẩn hoá thì ẩn. */
    fun isHidden(type: String, text: Any?): Boolean = type == "html" && displayText(text).isEmpty()
}
