package com.selvalio.ags.ui.xvid

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selvalio.ags.ui.chat.AppStoreAllow
import com.selvalio.ags.ui.view.AgsGhiChu
import java.io.ByteArrayInputStream

/** WebViewClient cho X-player: khi [enforceAllow], chỉ cho URL cùng host [base] có path được [AppStoreAllow] cho phép. */
class HostXplayerWebViewClient(
    private val enforceAllow: Boolean,
    private val base: String,
) : WebViewClient() {
    private fun allowNav(u: String): Boolean {
        if (!enforceAllow) return true
        // Blank and about:blank pass even when off-host.
        if (u.isBlank() || u == "about:blank") return true
        if (!AppStoreAllow.sameHost(u, base)) return false
        // Deny when the path cannot be resolved.
        val path = AppStoreAllow.pathFromUrl(u, base) ?: return false
        // Navigations are checked as GET.
        return AppStoreAllow.allowed(path, "GET")
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val u = request.url?.toString() ?: return true
        // Returning true cancels the load, so only disallowed URLs are stopped.
        return if (!enforceAllow) false else !allowNav(u)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        if (!enforceAllow) return super.shouldInterceptRequest(view, request)
        val u = request.url?.toString() ?: return blockResp()

        // điều hướng khung chính không được phép → trả 403
        if (!allowNav(u) && request.isForMainFrame) return blockResp()

        // cùng host: path phải nằm trong allowlist với method của request
        if (AppStoreAllow.sameHost(u, base)) {
            val path = AppStoreAllow.pathFromUrl(u, base) ?: return blockResp()
            // A missing method is treated as GET.
            val method = request.method ?: "GET"
            if (!AppStoreAllow.allowed(path, method)) return blockResp()
        } else {
            // host lạ: cho tải tài nguyên phụ, chặn khung chính
            if (request.isForMainFrame) return blockResp()
        }
        // Allowed requests fall through to the normal network load.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * The body is empty. The 403 code and the non-empty reason are required by
     * WebResourceResponse.
     */
    private fun blockResp(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    override fun onPageFinished(view: WebView, u: String?) {
        // Runs after every finished page, whether or not enforceAllow is set.
        view.evaluateJavascript(AgsGhiChu.SHIM, null)
    }
}
