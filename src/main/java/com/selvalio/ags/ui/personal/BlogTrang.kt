/*
 * Shows the signed-in user's blog inside a Compose screen. A LaunchedEffect keyed on page and tick
 * fetches the HTML through session.http on the IO dispatcher. It then stores either the page
 * passed through BlogTrangLogic.withCsp or an error message in remembered state. The body picks
 * one of three views in a fixed order: the WebView when html is set, the error with a retry link,
 * otherwise a spinner. Link taps inside the WebView either open externally or write a new number
 * into page, which starts a fresh load.
 */
package com.selvalio.ags.ui.personal

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selvalio.ags.auth.AGSAuthConfig
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.theme.AgsColors
import com.selvalio.ags.util.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Trang **Blog của tôi** hiển ngay trong app — tải `/api/app/blog/trang.html` cho tài khoản đã đăng nhập
 * qua `session.http`, rồi nạp HTML vào WebView bằng loadDataWithBaseURL.
 * Tap một bài → mở trong trình duyệt hệ thống.
 * Tap liên kết trang → đổi trang in-place (`?p=N`, theo `BlogTrangLogic`).
 */
@Composable
fun BlogTrangPage(session: AGSSession, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Starts at 1; any change restarts the LaunchedEffect and fetches that page.
    var page by remember { mutableIntStateOf(1) }
    // A null html with a null error is the loading state, which shows the spinner.
    var html by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Tăng để buộc tải lại trang hiện tại (nút "Thử lại" khi lỗi).
    var tick by remember { mutableIntStateOf(0) }

    // Keying on tick lets a retry reload the current page, because setting page to the value it
    // already has would not restart the effect.
    LaunchedEffect(page, tick) {
        // Returns before building a URL, so no request is sent without a session.
        if (!session.isSignedIn()) {
            error = "Bạn cần đăng nhập để xem blog của mình."
            return@LaunchedEffect
        }
        // Trang 1 không kèm query `?p=`.
        val url = AGSAuthConfig.endpoint(
            ctx,
            if (page > 1) "api/app/blog/trang.html?p=$page" else "api/app/blog/trang.html",
        )
        // Network exceptions go to onFailure. For example, a 403 with the body {"error":"x"} shows
        // "x", while a 500 with a non-JSON body shows "Máy chủ trả lỗi 500."
        runCatching {
            withContext(Dispatchers.IO) {
                // use closes the response once the code and text are read. A missing body becomes
                // empty text, which fails both the doctype check and the JSON parse.
                session.http.get(url).use { resp -> resp.code to (resp.body?.string().orEmpty()) }
            }
        }.onSuccess { (code, raw) ->
            when {
                // Trang HTML hợp lệ → hiển thị; ngược lại lấy trường `error` của JSON nếu có.
                code == 200 && raw.lowercase().startsWith("<!doctype html>") -> {
                    // Clearing error keeps an earlier message from reappearing later.
                    error = null
                    html = BlogTrangLogic.withCsp(raw)
                }
                else -> error = runCatching { JSONObject(raw).str("error") }.getOrNull()
                    ?.takeIf { it.isNotEmpty() } ?: "Máy chủ trả lỗi $code."
            }
        }.onFailure { error = "Không tải được: ${it.message}" }
    }

    // A full-screen black column holding a 48dp header bar and then the content area.
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            Text(
                "Blog của tôi",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center),
            )
            // Because clickable comes before padding, the tap area includes the padding.
            Text(
                "Xong",
                color = AgsColors.blue,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable(onClick = onDone)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }

        // A local copy lets h smart-cast to non-null, which the delegated html property cannot.
        val h = html
        when {
            h != null -> {
                // Tag giữ HTML đã nạp; chỉ nạp lại khi HTML đổi.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // The WebView never runs scripts and cannot read local files or
                            // content providers.
                            settings.javaScriptEnabled = false
                            settings.allowFileAccess = false
                            @Suppress("DEPRECATION")
                            settings.allowContentAccess = false
                            // Returning true for every URL means the WebView never navigates by
                            // itself. A URL that is neither a post nor a page link does nothing.
                            webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                                    val url = req.url
                                    when {
                                        // runCatching keeps a missing handler for ACTION_VIEW from
                                        // crashing the screen.
                                        BlogTrangLogic.baiOk(url) -> runCatching {
                                            context.startActivity(Intent(Intent.ACTION_VIEW, url))
                                        }
                                        else -> BlogTrangLogic.page(url)?.let { page = it }
                                    }
                                    return true
                                }
                            }
                        }
                    },
                    update = { view ->
                        if (view.tag != h) {
                            // update runs on every recomposition, so the tag check reloads the
                            // WebView only when the HTML string actually changes.
                            view.tag = h
                            // The base URL is the endpoint without ?p=, so relative links resolve
                            // against the server before shouldOverrideUrlLoading sees them.
                            view.loadDataWithBaseURL(
                                AGSAuthConfig.endpoint(ctx, "api/app/blog/trang.html"),
                                h,
                                "text/html",
                                "utf-8",
                                null,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // error is a delegated var that cannot smart-cast, which is why the next line uses !!.
            error != null -> Column(
                Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error!!, color = secondary, fontSize = 17.sp, textAlign = TextAlign.Center)
                // Bumping tick re-runs the effect for the same page.
                Text("Thử lại", color = AgsColors.blue, fontSize = 17.sp,
                    modifier = Modifier.clickable { tick++ })
            }
            else -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shown until the first load fills either html or error.
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                Text("Đang tải blog của bạn…", color = secondary, fontSize = 17.sp)
            }
        }
    }
}
