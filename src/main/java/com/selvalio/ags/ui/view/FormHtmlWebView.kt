package com.selvalio.ags.ui.view

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayInputStream

/**
 * Renders form HTML in an isolated WebView: network loads are blocked,
 * file and content access are off, and the view's height follows the
 * document's scroll height reported through the "FormHtmlH" bridge.
 */
@Composable
fun FormHtmlIsolatedWeb(html: String) {
    val dark = true
    // Keyed by html, so a new document starts again at minHeight until the script reports a
    // height.
    val heightDp = remember(html) { mutableFloatStateOf(FormHtmlPolicy.minHeight) }
    // The bridge outlives recompositions, so it reads the current height state through this.
    val currentHeightDp = rememberUpdatedState(heightDp)
    // Tag of the loaded document; a new value triggers a reload in update.
    val docKey = html + "|${if (dark) "d" else "l"}"

    AndroidView(
        modifier = Modifier.fillMaxWidth().height(heightDp.floatValue.dp),
        factory = { c ->
            WebView(c).apply {
                // Needed for the injected height script. The document's CSP still allows only
                // inline script.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mediaPlaybackRequiresUserGesture = true
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                setBackgroundColor(Color.TRANSPARENT)
                // Keep the document's own colours; no algorithmic darkening.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    settings.forceDark = WebSettings.FORCE_DARK_OFF
                }

                // The name must match the object measureScriptAndroid calls. On a mismatch the
                // script catches the error and the height stays at minHeight.
                addJavascriptInterface(object {
                    // The bridge only accepts the document height,
                    // and the policy clamps it.
                    @JavascriptInterface
                    fun onHeight(h: Double) {
                        val clamped = FormHtmlPolicy.height(h) ?: return
                        // JavascriptInterface calls arrive off the UI thread, so the state write
                        // is posted to the view.
                        post { currentHeightDp.value.floatValue = clamped }
                    }
                }, "FormHtmlH")

                webViewClient = object : WebViewClient() {
                    // Only about:blank/about:srcdoc load without a gesture;
                    // user-activated http(s) and mailto links open externally
                    // (ACTION_VIEW), everything else is cancelled.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val act = FormHtmlPolicy.navigation(
                            request.url?.toString(),
                            request.hasGesture(),
                            request.isForMainFrame,
                        )
                        if (act is FormHtmlPolicy.Nav.OpenExternal) {
                            // Swallows the failure when no app can handle the URL.
                            runCatching {
                                c.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(act.url))
                                )
                            }
                        }
                        // true stops the WebView loading the URL, so both Cancel and OpenExternal
                        // keep the current page in place.
                        return act !is FormHtmlPolicy.Nav.Allow
                    }

                    // Network subresources get an empty body instead of loading.
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? {
                        if (FormHtmlPolicy.shouldBlockUrl(request.url?.toString()))
                            // A non-null empty response means the request never reaches the
                            // network. Returning super leaves other schemes, such as data:, to the
                            // WebView.
                            return WebResourceResponse(
                                "text/plain", "utf-8",
                                ByteArrayInputStream(ByteArray(0)),
                            )
                        return super.shouldInterceptRequest(view, request)
                    }

                    // Runs after each load. The script posts the height at once, on resize, on
                    // load, and after 300 ms and 1200 ms, but only when the value changes.
                    override fun onPageFinished(view: WebView, url: String?) =
                        view.evaluateJavascript(
                            FormHtmlPolicy.measureScriptAndroid, null
                        )
                }
                tag = docKey
                loadDataWithBaseURL(
                    null, FormHtmlPolicy.document(html, dark), "text/html", "utf-8", null
                )
            }
        },
        onRelease = { it.stopLoading(); it.loadUrl("about:blank"); it.destroy() },
        update = { w ->
            if (w.tag != docKey) {
                w.tag = docKey   // before load: fires exactly once per change
                w.loadDataWithBaseURL(
                    null, FormHtmlPolicy.document(html, dark), "text/html", "utf-8", null
                )
            }
        },
    )
}
