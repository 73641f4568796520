/*
 * Decides how form HTML is shown and supplies what an isolated web view needs: a display mode, a
 * wrapped page with a restrictive Content-Security-Policy and theme CSS, answers to navigation and
 * request callbacks, and sanitized heights. Callers pick a mode first, then load the page that
 * document builds. Per-request callbacks are answered by navigation and shouldBlockUrl. The
 * measuring scripts post heights, and height clamps them. Every member is a pure function or
 * constant, so there is no shared mutable state.
 */
package com.selvalio.ags.ui.view

import kotlin.math.ceil
import org.json.JSONArray

object FormHtmlPolicy {

    enum class Mode { Web, Text, Hidden }

    const val maxBytes = 512 * 1024
    const val maxWebViews = 5
    const val minHeight = 40f
    const val maxHeight = 2000f

    /**
     * Web needs non-blank HTML, an untrimmed UTF-8 size of at most maxBytes (524288 bytes), and
     * webIndex below maxWebViews. For example, webIndex 5 falls back to Text when text is
     * non-blank and to Hidden otherwise.
     */
    fun mode(html: String, text: String, webIndex: Int): Mode {
        val h = html.trim()
        if (h.isNotEmpty() && html.toByteArray(Charsets.UTF_8).size <= maxBytes
            && webIndex < maxWebViews
        ) return Mode.Web
        return if (text.isBlank()) Mode.Hidden else Mode.Text
    }

    fun themeCss(dark: Boolean): String = if (dark) {
        "html,body{background:transparent;color:#F2F2F7}a{color:#0A84FF}b,strong{color:#FFFFFF}"
    } else {
        "html,body{background:transparent;color:#1C1C1E}a{color:#007AFF}b,strong{color:#000000}"
    }

    /**
     * The html is inserted into the body unchanged. The csp meta tag limits the page to inline
     * styles and scripts and to data: images.
     */
    fun document(html: String, dark: Boolean = true): String {
        return "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta http-equiv=\"Content-Security-Policy\" content=\"$csp\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<style>:root{color-scheme:${if (dark) "dark" else "light"}}" +
            "html,body{margin:0;padding:0;-webkit-text-size-adjust:100%}" +
            "body{font:16px system-ui,sans-serif;overflow-wrap:anywhere}" +
            themeCss(dark) +
            "img{max-width:100%;height:auto}</style></head>" +
            "<body>$html</body></html>"
    }

    const val ruleListJSON =
        """[{"trigger":{"url-filter":"^https?://"},"action":{"type":"block"}},
     {"trigger":{"url-filter":"^wss?://"},"action":{"type":"block"}},
     {"trigger":{"url-filter":"^ftp://"},"action":{"type":"block"}}]"""

    /**
     * Returns true only when the JSON parses, holds exactly three rules, and every rule's action
     * type is "block". Any parsing or lookup exception gives false.
     */
    fun ruleListValid(): Boolean = runCatching {
        val arr = JSONArray(ruleListJSON)
        arr.length() == 3 && (0 until arr.length()).all {
            arr.getJSONObject(it).getJSONObject("action").getString("type") == "block"
        }
    }.getOrDefault(false)

    sealed class Nav {
        data object Allow : Nav()
        data object Cancel : Nav()
        data class OpenExternal(val url: String) : Nav()
    }

    fun navigation(url: String?, userActivated: Boolean, mainFrame: Boolean): Nav {
        val u = (url ?: "about:blank").trim()
        val lower = u.lowercase()
        if (lower == "about:blank" || lower == "about:srcdoc") {
            return if (userActivated) Nav.Cancel else Nav.Allow
        }
        val allowed = lower.startsWith("https://") || lower.startsWith("http://") || lower.startsWith("mailto:")
        if (userActivated && allowed && u.length < 2048) return Nav.OpenExternal(u)
        return Nav.Cancel
    }

    /**
     * Non-numbers, NaN and infinities give null. Other values are rounded up and clamped to
     * 40..2000: 12.2 becomes 40, 812.3 becomes 813, and 5000 becomes 2000.
     */
    fun height(from: Any?): Float? {
        val d = when (from) {
            is Double -> from
            is Number -> from.toDouble()
            else -> return null
        }
        if (!d.isFinite()) return null
        return ceil(d).coerceIn(minHeight.toDouble(), maxHeight.toDouble()).toFloat()
    }

    // Height reporter for a WKWebView message handler named "h".
    const val measureScript =
        "(function(){var last=-1;function s(){var h=Math.max(document.documentElement.scrollHeight," +
            "document.body?document.body.scrollHeight:0);if(h!==last){last=h;window.webkit.messageHandlers.h.postMessage(h);}}" +
            "s();if(window.ResizeObserver){new ResizeObserver(s).observe(document.documentElement);}" +
            "window.addEventListener('load',s);setTimeout(s,300);setTimeout(s,1200);})();"

    // Height reporter for the "FormHtmlH" JavaScript interface.
    const val measureScriptAndroid =
        "(function(){var last=-1;function s(){var h=Math.max(document.documentElement.scrollHeight," +
            "document.body?document.body.scrollHeight:0);if(h!==last){last=h;try{FormHtmlH.onHeight(h);}catch(e){}}}" +
            "s();if(window.ResizeObserver){new ResizeObserver(s).observe(document.documentElement);}" +
            "window.addEventListener('load',s);setTimeout(s,300);setTimeout(s,1200);})();"

    const val csp = "default-src 'none'; img-src data:; style-src 'unsafe-inline'; " +
        "script-src 'unsafe-inline'; connect-src 'none'; form-action 'none'; base-uri 'none'"

    /**
     * The prefix test ignores case. Null, data: and about: URLs are not blocked.
     */
    fun shouldBlockUrl(url: String?): Boolean {
        val u = (url ?: "").lowercase()
        return u.startsWith("http://") || u.startsWith("https://") || u.startsWith("ws://") ||
            u.startsWith("wss://") || u.startsWith("ftp://")
    }
}
