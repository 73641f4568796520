package com.selvalio.ags.chat.gotmux

import java.net.URLDecoder

/** Quyết định ô chạm mở gì — thuần (url an toàn hoặc path hợp lệ + điểm đến). */
object GotmuxLinkTap {

    sealed class Dich {
        data class Url(val url: String) : Dich()
        data class Path(val path: String, val goto: String) : Dich()
    }

    private fun decodePercent(raw: String): String? = runCatching {
        // "+" is escaped first so URLDecoder keeps a literal plus instead of turning it into a
        // space. Malformed escapes give null.
        URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
    }.getOrNull()

    /**
     * Chạm ô (hàng [cells], ô chạm [col]), thử lần lượt:
     * - [l]: "file://" → path tuyệt đối đã giải mã; khác → url qua [an] lọc an toàn.
     * - [urlDo] qua [an].
     * - link dò được trong [cells] phủ [col].
     * - path dò được tại [col].
     * Không có gì → null.
     */
    fun dich(l: String?, urlDo: String?, cells: List<String>, col: Int, an: (String?) -> String = GotmuxLogic::safeHref): Dich? {
        if (!l.isNullOrEmpty()) {
            if (l.lowercase().startsWith("file://")) {
                l.substring(7).let { raw ->
                    var p = raw
                    // Drops a host part, so "host/tmp/a" becomes "/tmp/a". Text with no slash
                    // stays as it is and fails the absolute-path check below.
                    if (!p.startsWith("/")) { val i = p.indexOf('/'); p = if (i >= 0) p.substring(i) else p }
                    val de = decodePercent(p)
                    // A directory path (trailing "/") or an undecodable one falls through to the
                    // later checks.
                    if (de != null && de.startsWith("/") && !de.endsWith("/")) return Dich.Path(de, "")
                }
            } else {
                val h = an(l)
                if (h.isNotEmpty()) return Dich.Url(h)
            }
        }
        val hDo = an(urlDo)
        if (hDo.isNotEmpty()) return Dich.Url(hDo)
        // The range is half-open: start 3, end 8 covers cols 3 to 7.
        GotmuxLinkFind.find(cells).firstOrNull { it.start <= col && col < it.end }?.url?.let { u ->
            val h = an(u); if (h.isNotEmpty()) return Dich.Url(h)
        }
        GotmuxPathFind.at(cells, col)?.let { return Dich.Path(it.path, it.goto) }
        return null
    }
}
