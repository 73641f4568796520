package com.selvalio.ags.ui.view

/**
 * Scheme WebView `agsview://…` của pane nội dung: dựng/chuẩn hoá đường dẫn trang, kiểm tra phạm vi
 * thư mục gốc và chọn MIME theo đuôi tệp.
 *
 * Thuần logic — không phụ thuộc Android.
 */
object AgsViewScheme {

    /** Tên scheme cố định của mọi URL nội dung agsview. */
    const val name = "agsview"

    /**
     * Thư mục gốc (2 đoạn đầu, `view/<mã>`) của một URL nội dung, hoặc null nếu URL không thuộc
     * khung `/view/<mã>/…` với ít nhất 3 đoạn.
     */
    fun rootDir(ofRawURL: String): String? {
        // normalizePath drops the leading "/" and empty segments, so "/view/x/a.html" arrives as
        // view, x, a.html.
        val parts = normalizePath(ofRawURL).split('/').filter { it.isNotEmpty() }
        if (parts.size >= 3 && parts[0] == "view" && parts[1].isNotEmpty()) {
            return "${parts[0]}/${parts[1]}"
        }
        return null
    }

    /** Đường dẫn trang từ URL `agsview://…` (bỏ scheme + host + dấu `/` đầu). */
    fun pagePath(rawURL: String): String = normalizePath(rawURL)

    /** URL nội dung cho một đường dẫn trang. */
    fun pageURL(pagePath: String): String = "$name://v/${normalizePath(pagePath)}"

    /**
     * Chuẩn hoá về đường dẫn tương đối: khi có `://` thì bỏ scheme và host, bỏ các `/` đầu, bỏ đoạn
     * rỗng và `.`; mỗi `..` xoá đoạn đứng trước nó (nếu có).
     */
    fun normalizePath(raw: String): String {
        var s = raw.trim()
        val scheme = s.indexOf("://")
        if (scheme >= 0) {
            s = s.substring(scheme + 3)
            val slash = s.indexOf('/')
            if (slash >= 0) s = s.substring(slash)
        }
        s = s.trimStart('/')
        val out = mutableListOf<String>()
        for (p in s.split('/')) {
            when {
                p.isEmpty() || p == "." -> continue
                p == ".." -> if (out.isNotEmpty()) out.removeAt(out.size - 1)
                else -> out.add(p)
            }
        }
        return out.joinToString("/")
    }

    /**
     * true khi [rel] trùng [root] hoặc nằm DƯỚI [root] (biên chính xác tại ranh `/` — `root-x`
     * KHÔNG lọt); false khi một trong hai rỗng sau chuẩn hoá.
     */
    fun allowed(rel: String, root: String): Boolean {
        val r = normalizePath(root)
        val p = normalizePath(rel)
        if (r.isEmpty() || p.isEmpty()) return false
        return p == r || p.startsWith("$r/")
    }

    /**
     * MIME theo đuôi tài nguyên. Đuôi lạ → `application/octet-stream`.
     */
    fun mime(forPath: String): String {
        val ext = forPath.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "html", "htm" -> "text/html"
            "md", "txt" -> "text/plain"
            "css" -> "text/css"
            "js", "mjs" -> "text/javascript"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"
            "webp" -> ""
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "ttf" -> ""
            else -> "application/octet-stream"
        }
    }
}
