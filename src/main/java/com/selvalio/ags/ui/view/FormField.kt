package com.selvalio.ags.ui.view

import org.json.JSONObject

// Một ô của biểu mẫu: kiểu giá trị radio/select/checkbox/gallery, hoặc ô chỉ-xem media/html.
data class FormField(
    val name: String,
    val label: String,
    val type: String, // "radio" | "select" | "checkbox" | "gallery" | "media" | "html"
    val required: Boolean,
    val suggestText: String?,     // text gợi ý tường minh (nếu có)
    val options: List<FormOpt>,
    val saved: Any?,              // giá trị đã lưu
    val kind: String? = null,     // media: loại nội dung
    val src: String? = null,      // media: đường dẫn nguồn
    val caption: String? = null,  // media: chú thích
    val showIf: JSONObject? = null, // điều kiện hiện ô
    // gallery: `chon` radio|checkbox; `layout` grid|list + `cols` số cột.
    val chon: String = "radio",
    val layout: String = "grid",
    val cols: Int = 3,
    val gallery: List<GalleryOpt> = emptyList(),
    /** html: thân nội dung của ô. */
    val htmlText: String = "",
    /** html: bản thô đầy đủ của ô. */
    val rawHtml: String = ""
) {
    val isChoice: Boolean get() = type == "radio" || type == "select" || type == "checkbox" || type == "gallery"
    val isFlag: Boolean get() = type == "checkbox" && options.isEmpty() // cờ true/false
    val isMedia: Boolean get() = FormHtml.isViewOnly(type)               // ô chỉ-xem (media/html)
    val isGallery: Boolean get() = type == "gallery"
    /** Ô soạn nhiều dòng. */
    val isTextBlock: Boolean get() = type == "textarea"
    /** Chọn nhiều (checkbox hoặc gallery chọn kiểu checkbox). */
    val multi: Boolean get() = type == "checkbox" || (isGallery && chon == "checkbox")
    /**
     * Gợi ý cho ô: `suggestText` tường minh (không rỗng) được ưu tiên và giữ nguyên; nếu không có
     * thì lấy nhãn của các `options` đánh dấu `suggest`.
     */
    val suggestions: List<String>
        get() {
            val s = suggestText; if (!s.isNullOrEmpty()) return listOf(s)
            return options.filter { it.suggest }.map { it.label }
        }
}
