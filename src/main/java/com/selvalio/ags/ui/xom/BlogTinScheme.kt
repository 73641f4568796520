package com.selvalio.ags.ui.xom

import org.json.JSONObject

/** Dựng trang Tin cho WebView từ HTML máy chủ + shim API; lọc đường dẫn được proxy. */
object BlogTinScheme {
    // Gốc giả lập; request tới đây được proxy về máy chủ (.invalid không bao giờ resolve).
    const val ORIGIN = "https://agsblog.invalid"

    // Whitelist đường dẫn WebView được gọi: tin, ảnh blog riêng, ảnh tin công khai.
    fun apiAllowed(path: String): Boolean {
        // Any '%' is refused, so encoded forms such as "%2e%2e" cannot pass the prefix checks
        // below.
        if (".." in path || "//" in path || "%" in path) return false
        // `/web/` KHÔNG cho qua proxy này.
        if (path.startsWith("/api/app/tin/") && "/web/" !in path) return true
        if (path.startsWith("/api/app/blog/anh/")) return true
        return path.startsWith("/api/public/tin/anh/")
    }

    /** Đường `/api/app/` cần Bearer; ảnh công khai (`/api/public/`) thì không. */
    fun needsBearer(path: String) = path.startsWith("/api/app/")

    /** Dựng trang từ JSON `#tin-ui` (html/css/js) của máy chủ; null nếu không đọc được. */
    fun buildPage(serverHtml: String, dark: Boolean = true): String? {
        // 12 is the length of `id="tin-ui">`, so start lands just after the tag's '>'.
        val start = serverHtml.indexOf("id=\"tin-ui\">").takeIf { it >= 0 }?.plus(12) ?: return null
        // Searching from start finds the end of this script, not an earlier one.
        val end = serverHtml.indexOf("</script>", start).takeIf { it >= 0 } ?: return null
        val ui = runCatching { JSONObject(serverHtml.substring(start, end)) }.getOrNull() ?: return null
        // Missing keys become "", so a partial object still yields a page.
        val html = ui.optString("html"); val css = ui.optString("css"); val js = ui.optString("js")
        // connect-src allows only ORIGIN, so page fetches can reach nothing but the intercepted
        // proxy.
        val csp = "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; " +
            "img-src data: https:; media-src https: data: blob:; connect-src $ORIGIN; " +
            "frame-src about: https://www.youtube-nocookie.com https://iframe.mediadelivery.net; base-uri 'none'; form-action 'none'"
        // Shim BLOG_API để JS của máy chủ chạy được; mọi lời gọi đi qua tiền tố `T`.
        val api = "function J(u){return fetch(u,{headers:{Accept:\"application/json\"},cache:\"no-store\"}).then(function(r){return r.json()})}\n" +
            "function Q(o){var p=[];for(var k in o)p.push(k+\"=\"+encodeURIComponent(o[k]));return p.length?\"?\"+p.join(\"&\"):\"\"}\n" +
            "var T=\"/api/app/tin/\";" +
            "window.BLOG_API={anh:function(id){return Promise.resolve(\"$ORIGIN/api/app/tin/anh/\"+id)}," +
            "list:function(o){return J(T+\"bai\"+Q(o||{}))},one:function(id){return J(T+\"bai/\"+id)}," +
            "cats:function(){return J(T+\"chuyen-muc\")},tags:function(){return J(T+\"tag\")}};"
        // CSS sửa màu nền/chữ theo biến --bt-bg/--bt-fg/--bt-chip của trang.
        val shim = "html body{background:var(--bt-bg)!important;color:var(--bt-fg)!important}" +
            "header h1 a,.card h2,.ags-blog .bt-bai h2,.ags-blog .bt-bai .bt-meta,.ags-blog .bt-bai .bt-dong{color:var(--bt-fg)!important}" +
            "article>div>h2:first-child+ul>li{background:var(--bt-chip)!important;color:var(--bt-fg)!important}"
        // The CSP meta comes before all styles and scripts. The shim CSS follows the server CSS to
        // override it, and the API script runs before the server JS so BLOG_API exists.
        return "<!doctype html><html lang=\"vi\" data-theme=\"${if (dark) "dark" else "light"}\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<meta http-equiv=\"Content-Security-Policy\" content=\"$csp\">" +
            "<style>$css</style><style>$shim</style></head><body>$html" +
            "<script>$api</script><script>$js</script></body></html>"
    }
}
