package com.selvalio.ags.ui.view

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * Cầu ghi chú: [SHIM] dựng `window.webkit.messageHandlers.agsGhiChu` trên nền
 * `AgsGhiChuNative`; chỉ nhận từ trang chính, ghi chú không rỗng và dài tối
 * đa [MAX] ký tự.
 */
object AgsGhiChu {
    const val MAX = 20_000

    /** Khoá của shim: chỉ trang chính nhận shim (evaluateJavascript), khung con không biết khoá này. */
    private val MAIN_KEY = java.util.UUID.randomUUID().toString()

    /** Shim tiêm vào trang; Promise trả về theo kết quả phía native. */
    val SHIM =
        "(function(){\n" +
        "  if (window.__agsGhiChuShim) return; window.__agsGhiChuShim = true;\n" +
        "  window.webkit = window.webkit || {};\n" +
        "  window.webkit.messageHandlers = window.webkit.messageHandlers || {};\n" +
        "  window.webkit.messageHandlers.agsGhiChu = {\n" +
        "    postMessage: function(o) {\n" +
        "      return new Promise(function(res, rej) {\n" +
        "        if (window !== window.top) { rej(new Error('" + ERR_FRAME + "')); return; }\n" +
        "        try {\n" +
        "          var payload = { text: (o && o.text != null) ? String(o.text) : '', __main: '" + MAIN_KEY + "' };\n" +
        "          var r = AgsGhiChuNative.postMessage(JSON.stringify(payload));\n" +
        "          var j = JSON.parse(r || '{}');\n" +
        "          if (j && j.ok) res(true); else rej(new Error((j && j.err) || '" + ERR + "'));\n" +
        "        } catch (e) { rej(e); }\n" +
        "      });\n" +
        "    }\n" +
        "  };\n" +
        "})();"

    const val ERR = "ghi chú rỗng hoặc quá dài"

    const val ERR_FRAME = "chỉ nhận từ trang chính"

    /** Trả lại ghi chú nếu không rỗng và không quá [MAX] ký tự, ngược lại null. */
    fun accept(text: String?): String? =
        if (text.isNullOrEmpty() || text.length > MAX) null else text

    /** Tách JSON từ shim thành (ghi chú, lỗi). */
    fun parseJson(json: String): Pair<String?, String?> {
        val o = runCatching { JSONObject(json) }.getOrNull()
            ?: return null to ERR
        if (o.optString("__main") != MAIN_KEY)
            return null to ERR_FRAME
        val t = accept(if (o.isNull("text")) null else o.optString("text"))
            ?: return null to ERR
        return t to null
    }

    /**
     * Gắn cầu `AgsGhiChuNative` vào WebView; ghi chú hợp lệ được giao cho
     * [onText] trên luồng chính.
     */
    fun install(web: WebView, onText: (String) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        web.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(json: String): String {
                val (t, err) = parseJson(json)
                if (t == null) {
                    return "{\"ok\":false,\"err\":" +
                        JSONObject.quote(err ?: ERR) + "}"
                }
                main.post { onText(t) }
                return "{\"ok\":true}"
            }
        }, "AgsGhiChuNative")
    }
}
