package com.selvalio.ags.data

/** Nguồn gốc của tệp đang xem: đường dẫn cục bộ hoặc URL từ xa kèm đường dẫn. */
sealed class ViewOrigin {
    data class Local(val path: String) : ViewOrigin()
    /**
     * Remote keeps the file path alongside the URL it comes from.
     */
    data class Remote(val url: String, val path: String) : ViewOrigin()
}
