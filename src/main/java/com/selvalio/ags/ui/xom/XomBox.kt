package com.selvalio.ags.ui.xom

// 3 hộp của Xóm. Key `raw` dùng với máy chủ; `ten` để hiển thị.
//   - gop_y   "Góp ý"
//   - bao_loi "Báo lỗi"
//   - cam_on  "Cảm ơn"
enum class XomBox(val raw: String, val ten: String) {
    GopY("gop_y", "Góp ý"),
    BaoLoi("bao_loi", "Báo lỗi"),
    CamOn("cam_on", "Cảm ơn");

    val duocVote: Boolean get() = true

    companion object {
        /**
         * Returns null for null or unknown keys; matching is exact and case-sensitive.
         */
        fun of(raw: String?): XomBox? = entries.firstOrNull { it.raw == raw }
    }
}
