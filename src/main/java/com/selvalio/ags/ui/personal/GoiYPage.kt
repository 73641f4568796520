/*
 * Shows a keyword-suggestion page in a web view once a host has been found for the session, with a
 * loading text while it waits and an error text with a retry button if loading fails. GoiYPage
 * holds four state values. A launched effect keyed on the retry counter clears the error and HTML,
 * then runs loadGoiY on the IO dispatcher, which receives the state holders and fills them. The
 * screen picks what to show from that state, and GoiYWebView hosts the HTML with a JavaScript
 * bridge bound to the found host.
 */
package com.selvalio.ags.ui.personal

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.net.HostClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Trang "Gợi ý theo từ khoá" ở tab Cá nhân. Tìm máy của người dùng, rồi
 * hiện trang gợi ý trong webview; nếu không mở được thì báo lỗi và cho
 * thử lại.
 */
@Composable
fun GoiYPage(session: AGSSession, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // All three holders start null, so the first frame shows the loading text until loadGoiY sets
    // html and may, or sets loi.
    val may = remember { mutableStateOf<HostClient?>(null) }
    val html = remember { mutableStateOf<String?>(null) }
    val loi = remember { mutableStateOf<String?>(null) }
    // Only changes to this counter matter: each increment is a new key, so LaunchedEffect cancels
    // any running load and starts another.
    val tapCount = remember { mutableIntStateOf(0) }

    LaunchedEffect(tapCount.intValue) {
        // Clearing both values first drops the screen back to the loading text during a retry; may
        // is not cleared here.
        loi.value = null
        html.value = null
        withContext(Dispatchers.IO) {
            loadGoiY(ctx, session, loi, may, html)
        }
    }

    PersonalPage("Gợi ý theo từ khoá", onBack, false) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                // The error is checked first, so it is shown even if html and may are also set.
                loi.value != null ->
                    Column(
                        Modifier.align(Alignment.Center).padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            loi.value!!,
                            color = Color.White,
                            modifier = Modifier.testTag("câu báo không mở được gợi ý theo từ khoá trên Android")
                        )
                        TextButton(onClick = { tapCount.intValue = tapCount.intValue + 1 }) { Text("Thử lại") }
                    }
                // Both must be set; with html but no host, the loading text stays.
                html.value != null && may.value != null ->
                    GoiYWebView(html.value!!, may.value!!)
                else ->
                    Text("Đang tìm máy của bạn…", color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
@Composable
private fun GoiYWebView(html: String, may: HostClient) {
    AndroidView(
        factory = { c ->
            WebView(c).apply {
                // Needed for the page's scripts and the AGSGoiY bridge to run.
                settings.javaScriptEnabled = true
                // Trang chạy từ HTML đã nạp sẵn, không tải gì qua mạng.
                settings.blockNetworkLoads = true
                // A plain client keeps link navigation inside this WebView instead of handing it
                // to another app.
                webViewClient = object : WebViewClient() {}
                // Opaque black, matching the white texts of the surrounding page.
                setBackgroundColor(0xFF000000.toInt())
                // Cầu nối JS cho trang gợi ý, làm việc với máy đã tìm được.
                addJavascriptInterface(CauGoiY(this, may), "AGSGoiY")
                // Base URL giả, kèm tham số chọn theme tối.
                loadDataWithBaseURL("https://goi-y.invalid/?theme=dark", html, "text/html", "utf-8", null)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .testTag("khung trang gợi ý theo từ khoá trên Android")
    )
}
