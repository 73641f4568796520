package com.selvalio.ags.data

import com.selvalio.ags.util.str
import org.json.JSONObject

/** Thông tin một tệp để hiển thị trong trình xem.
 * conv/title/heThong chỉ có khi JSON trả về; heThong = hoạt động hệ thống.
 * `path` = đường dẫn đầy đủ của tệp. */
data class ViewShow(
    val name: String,
    val ext: String,
    val kind: String,
    val size: Int,
    val url: String,
    val path: String,
    val content: String?,
    val goto: String?,
    val conv: String? = null,
    val title: String? = null,
    val heThong: Boolean? = null,
    /** Cờ "study" từ JSON. */
    val study: Boolean = false,
) {
    companion object {
        /**
         * Empty name and kind fall back to defaults, while empty goto, conv and title become null.
         * heThong is true or null, never false. Content is null only when absent or JSON null, so
         * an empty string is kept.
         */
        fun parse(o: JSONObject) = ViewShow(
            name = o.str("name").ifEmpty { "tệp" },
            ext = o.str("ext"),
            kind = o.str("kind").ifEmpty { "code" },
            size = o.optInt("size"),
            url = o.str("url"),
            path = o.str("path"),
            content = if (o.has("content") && !o.isNull("content")) o.optString("content") else null,
            goto = o.str("goto").ifEmpty { null },
            conv = o.str("conv").ifEmpty { null },
            title = o.str("title").ifEmpty { null },
            heThong = if (o.optBoolean("he_thong", false)) true else null,
            study = o.optBoolean("study", false),
        )
    }
}
