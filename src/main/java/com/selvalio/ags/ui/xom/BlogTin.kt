/*
 * Shows the Tin screen as a full-screen black WebView pointed at the fake origin, and answers that
 * origin's requests inside the app. serve handles each request. The root path fetches the server's
 * blog page and rebuilds it with BlogTinScheme.buildPage. Whitelisted API and image paths are
 * forwarded to the server over the session's OkHttp client, using authorizedBuilder and one
 * refresh-and-retry on 401 where needed. reply wraps every result as an uncached UTF-8 response.
 */
package com.selvalio.ags.ui.xom

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.Response

// WebView nội dung Tin: trang dựng từ `#tin-ui` của máy chủ (CSS + HTML + JS); JS gọi
// `/api/app/tin/…` qua shim `window.BLOG_API`. Mọi request tới scheme giả lập được proxy
// về máy chủ.
@Composable
fun BlogTinView(session: AGSSession) {
    AndroidView(
        modifier = Modifier.fillMaxSize().background(Color.Black).testTag("xom.tin.web"),
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(android.graphics.Color.BLACK)
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = false
                    allowFileAccess = false
                    allowContentAccess = false
                    // With the no-store header set in reply, every page and API response is
                    // fetched fresh.
                    cacheMode = WebSettings.LOAD_NO_CACHE
                }
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                webViewClient = BlogTinWebViewClient(ctx, session)
                // This first load also passes through the client's shouldInterceptRequest, which
                // builds the page.
                loadUrl("${BlogTinScheme.ORIGIN}/")
            }
        },
    )
}

/**
 * Drops parameters such as charset from the MIME type and always declares utf-8; for example, 403
 * gets the reason ERR.
 */
internal fun reply(code: Int, mime: String, body: ByteArray): WebResourceResponse =
    WebResourceResponse(
        mime.substringBefore(';').trim(),
        "utf-8",
        code,
        if (code in 200..299) "OK" else "ERR",
        mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(body),
    )

internal fun serve(ctx: Context, session: AGSSession, u: Uri): WebResourceResponse {
    val path = u.path.orEmpty()
    // GET "/" hoặc rỗng → dựng từ trang server (#tin-ui); lỗi mạng/doc lạ → trang báo.
    if (path.isEmpty() || path == "/") {
        // Any exception or non-200 status gives null, so the fallback page is served, still with
        // status 200.
        val html = runCatching {
            session.http.client.newCall(Request.Builder().url(AGSAuthConfig.endpoint(ctx, "app/blog")).build())
                .execute().use { if (it.code == 200) it.body?.string() else null }
        }.getOrNull()
        val page = html?.let { BlogTinScheme.buildPage(it) }
            ?: "<!doctype html><meta charset=utf-8><body style='background:#000;color:#8e8e93;font:15px sans-serif;padding:24px'>Không đọc được giao diện Tin từ máy chủ."
        return reply(200, "text/html", page.toByteArray())
    }
    // Paths off the whitelist get 403 without any network call.
    if (!BlogTinScheme.apiAllowed(path)) {
        return reply(403, "application/json", "{\"ok\":false,\"error\":\"không cho phép\"}".toByteArray())
    }
    // For example, /api/app/tin/bai with query page=2 maps to that endpoint plus ?page=2, with the
    // query kept encoded.
    val url = AGSAuthConfig.endpoint(ctx, path) + (u.encodedQuery?.let { "?$it" } ?: "")
    val auth = BlogTinScheme.needsBearer(path)
    fun go(): Response = session.http.client.newCall(
        (if (auth) session.http.authorizedBuilder(url) else Request.Builder().url(url)).build()
    ).execute()
    return runCatching {
        // GET (kèm Bearer nếu cần); gặp 401 → gia hạn 1 lượt rồi thử lại.
        var resp = go()
        // Only one refresh is tried; a second 401 passes through to the page unchanged.
        if (auth && resp.code == 401) {
            // Closes the first response so its connection is released before the retry.
            resp.close()
            runBlocking { session.refreshMe() }
            resp = go()     // dựng lại request để lấy Bearer mới
        }
        resp.use {
            // A missing body still returns the upstream status, with an empty body.
            val mime = it.header("Content-Type") ?: "application/json"
            val bytes = it.body?.bytes() ?: ByteArray(0)
            reply(it.code, mime, bytes)
        }
    }.getOrElse {
        // Any exception from the call, the refresh or the body read becomes a 502.
        reply(502, "application/json", "{\"ok\":false}".toByteArray())
    }
}
