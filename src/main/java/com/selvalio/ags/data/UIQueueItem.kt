package com.selvalio.ags.data

import com.selvalio.ags.util.str
import org.json.JSONObject

/**
 * Một mục trong "Hàng đợi từ server" — sự kiện UI server gửi cho app.
 */
data class UIQueueItem(
    val id: Long,
    val kind: String,
    val args: JSONObject,
    val createdAtMs: Long,
    val seen: Boolean = true,   // mặc định đã xem
    val closed: Boolean = false
) {
    val path: String get() = args.str("path")
    /**
     * When he_thong is absent, this is false.
     */
    val heThong: Boolean get() = args.optBoolean("he_thong", false)
    /**
     * Falls back to "name", then to a fixed label: one for "form" and another for every other
     * kind.
     */
    val title: String get() = args.str("title").ifEmpty { args.str("name") }
        .ifEmpty { if (kind == "form") "Biểu mẫu" else "Tệp" }
}
