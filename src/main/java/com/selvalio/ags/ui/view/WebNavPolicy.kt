package com.selvalio.ags.ui.view

import java.net.URI

/** Luật điều hướng và tải tài nguyên cho WebView, tách khỏi Android. */
object WebNavPolicy {
    enum class Verdict { ALLOW, BLOCK, OPEN_EXTERNAL }

    // Lấy scheme qua URI; nếu URI không phân tích được thì lấy phần trước ':'.
    private fun scheme(url: String): String = runCatching { URI(url).scheme }.getOrNull()?.lowercase()
        ?: url.substringBefore(':', "").lowercase()

    /**
     * Web links open externally only with a user gesture, and redirects without one are blocked.
     * Other schemes, including file, are blocked.
     */
    fun navigation(url: String, hasGesture: Boolean): Verdict = when (scheme(url)) {
        "http", "https" -> if (hasGesture) Verdict.OPEN_EXTERNAL else Verdict.BLOCK
        "blob" -> Verdict.ALLOW
        "about" -> Verdict.ALLOW
        else -> Verdict.BLOCK
    }

    /**
     * A file URL must sit under baseDirUri after normalizing, so "../" cannot escape. The added
     * "/" keeps "/a/b" from matching "/a/bc".
     */
    fun subresource(url: String, baseDirUri: String?): Boolean = when (scheme(url)) {
        "file" -> baseDirUri != null && normalize(url).startsWith(normalize(baseDirUri).trimEnd('/') + "/")
        "http", "https" -> true
        "data", "blob", "about" -> true
        else -> false
    }

    // Chuẩn hóa đường dẫn file:// (bỏ query/fragment, xử lý "." và "..") để so tiền tố.
    private fun normalize(u: String): String {
        val path = u.removePrefix("file://").substringBefore('?').substringBefore('#')
        val st = ArrayDeque<String>()
        for (p in path.split("/")) when (p) {
            "", "." -> {}
            ".." -> { if (st.isNotEmpty()) st.removeLast() }
            else -> st.addLast(p)
        }
        return "file:///" + st.joinToString("/")
    }

    /**
     * A null page URL also gets the bridge. Otherwise the page must equal baseUrl exactly.
     */
    fun shouldInjectBridge(pageUrl: String?, baseUrl: String?): Boolean =
        pageUrl == null || pageUrl == "about:blank" || (baseUrl != null && pageUrl == baseUrl)
}
