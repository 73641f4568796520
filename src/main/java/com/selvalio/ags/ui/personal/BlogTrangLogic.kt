package com.selvalio.ags.ui.personal

import android.net.Uri

object BlogTrangLogic {

    // default-src 'none' = mặc định khoá sạch, chỉ mở đúng những gì cần:
    // style-src 'unsafe-inline' (style nội dòng), img-src https: + data: (ảnh bài),
    // script-src 'none' (script dính trót lọt cũng KHÔNG CHẠY).
    const val META_CSP =
        "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; " +
        "style-src 'unsafe-inline'; img-src data: https:; script-src 'none'; " +
        "base-uri 'none'; form-action 'none'\">"

    // Từ chối gắt: ?, userinfo, cổng, slug sai hình → không phải bài.
    fun baiOk(u: Uri): Boolean =
        u.scheme == "https" &&
            u.host in setOf("ags.site.example", "ags.short.example") &&
            u.port == -1 && u.userInfo == null && u.query == null &&
            u.path == "/app/blog" &&
            Regex("^bai/[0-9]{1,12}$").matches(u.fragment ?: "")

    // ?p lạ (chữ/âm/0) → null, KHÔNG văng lỗi
    fun page(u: Uri): Int? = u.getQueryParameter("p")?.toIntOrNull()?.takeIf { it >= 1 }

    // chèn thẻ CSP ngay SAU thẻ <head> đầu tiên
    fun withCsp(body: String): String = body.replaceFirst("<head>", "<head>$META_CSP", false)
}
