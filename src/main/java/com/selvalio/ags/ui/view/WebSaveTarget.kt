package com.selvalio.ags.ui.view

/**
 * Chọn thư mục lưu theo mime của tệp tải từ WebView.
 */
enum class WebSaveTarget(val relativePath: String) {
    PHOTO("Pictures/AGS"),
    VIDEO("Movies/AGS"),
    FILE("Download/AGS");

    companion object {
        /**
         * Matching is case-sensitive. Videos other than mp4 and quicktime, such as video/webm, go
         * to Download.
         */
        fun of(mime: String): WebSaveTarget = when {
            mime.startsWith("image/") -> PHOTO
            mime == "video/mp4" || mime == "video/quicktime" -> VIDEO
            else -> FILE
        }
    }
}
