/*
 * Routes the WebView's traffic. Requests to the fake origin go to serve, or get 405 if they are
 * not GET; requests to other hosts return null, so the WebView loads them itself. Navigation stays
 * inside the WebView only for that origin and about pages. Other main-frame http(s) links open
 * through an ACTION_VIEW intent, and every other navigation is cancelled.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selvalio.ags.auth.AGSSession

// Web toàn màn chặn điều hướng: chỉ phục vụ scheme giả lập + about; còn lại mở sang
// trình duyệt ngoài.
internal class BlogTinWebViewClient(
    private val ctx: Context,
    private val session: AGSSession,
) : WebViewClient() {
    override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? {
        val u = req.url
        if ("${u.scheme}://${u.host}" != BlogTinScheme.ORIGIN) return null   // about:, data:
        if (req.method != "GET") return reply(405, "application/json", ByteArray(0))
        return serve(ctx, session, u)
    }

    override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
        val u = req.url
        if ("${u.scheme}://${u.host}" == BlogTinScheme.ORIGIN || u.scheme == "about") return false
        if (req.isForMainFrame && (u.scheme == "https" || u.scheme == "http")) {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, u)) }
        }
        return true
    }
}
