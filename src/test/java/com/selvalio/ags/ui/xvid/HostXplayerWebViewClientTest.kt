/*
 * Checks the allow-list of the WebView client directly, without any page. With enforcement on,
 * main-frame navigation stays on the base host, and off-host main-frame URLs are both overridden
 * and answered 403. Off-host subresources pass, while a percent-encoded path that climbs out of
 * the tree is refused. With enforcement off, nothing is blocked or overridden.
 */
package com.selvalio.ags.ui.xvid

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostXplayerWebViewClientTest {
    private val base = "http://127.0.0.1:8080"
    /**
     * A real Robolectric WebView that is only passed in as the view argument; the client checks
     * here look at the request alone.
     */
    private val web = WebView(ApplicationProvider.getApplicationContext())

    /**
     * Builds a GET request with a gesture and no redirect; only the URL and the main-frame flag
     * vary between the cases below.
     */
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun allowListKeepsMainFrameOnTheHostAndItsAllowedPaths() {
        val c = HostXplayerWebViewClient(enforceAllow = true, base = base)
        // False from shouldOverrideUrlLoading lets the WebView load the URL itself, and a query
        // string on an allowed path does not change that.
        assertFalse(c.shouldOverrideUrlLoading(web, req("$base/app/nhip-buoc?date=2025-01-02")))
        assertNull(c.shouldInterceptRequest(web, req("$base/app/xom")))
        // Off-host: the page may load resources from elsewhere, but never navigate there.
        assertTrue(c.shouldOverrideUrlLoading(web, req("https://other.example/")))
        assertEquals(403, c.shouldInterceptRequest(web, req("https://other.example/"))?.statusCode)
        // Here main = false marks a subresource, and null from shouldInterceptRequest means the
        // WebView fetches it normally.
        assertNull(c.shouldInterceptRequest(web, req("https://cdn.example/a.js", main = false)))
        // A path that climbs out of the host's tree is refused.
        assertEquals(403, c.shouldInterceptRequest(web, req("$base/app/%2e%2e/%2e%2e/etc", main = false))?.statusCode)
    }

    @Test
    fun withoutAllowListEverythingPasses() {
        val c = HostXplayerWebViewClient(enforceAllow = false, base = base)
        assertFalse(c.shouldOverrideUrlLoading(web, req("https://other.example/")))
        assertNull(c.shouldInterceptRequest(web, req("https://other.example/")))
    }
}
