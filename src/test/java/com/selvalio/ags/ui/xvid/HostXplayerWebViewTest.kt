/*
 * Opens two screens that show a web app in a dialog, then inspects the WebView they build. It
 * checks the URL loaded, the Authorization header sent with it, and that replaying that request
 * returns the expected page title. It also checks that the view's client is
 * HostXplayerWebViewClient. One path picks a plugin from the app store and loads it straight from
 * the host. The other loads through the account server's api/app/host relay to a registered
 * device. Both servers start when the test class is built, and each test installs the key store
 * and points the app at the account server first.
 */
package com.selvalio.ags.ui.xvid

import com.selvalio.ags.mainComposeRule
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.selvalio.ags.auth.AGSSession
import com.selvalio.ags.ui.chat.AppStoreButton
import com.selvalio.ags.ui.wellness.BangXepHangDialog
import com.selvalio.ags.ui.wellness.HealthSend
import com.selvalio.ags.waitOnMain
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AccountServer
import stubs.AgsHostServer
import stubs.AndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class HostXplayerWebViewTest {
    @get:Rule val compose = mainComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val account = AccountServer().apply { start() }
    private val host = AgsHostServer().apply { start() }

    @Before fun signIn() {
        AndroidKeyStore.install()
        account.pointApp(app)
    }

    @After fun stop() { account.close(); host.close() }

    /**
     * The token is set on the session and also added to the account server's accepted tokens, so
     * bearer checks pass without running the sign-in flow.
     */
    private fun session() = AGSSession(app).also { s -> s.tokens.accessToken = "tok-1".also { account.tokens += it } }

    /**
     * Depth-first search through a view tree that returns the first WebView found, or null if the
     * tree holds none.
     */
    private fun webIn(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webIn(g.getChildAt(it)) } }

    /** What the WebView would get: the page at the URL it loads, with the headers it sends. */
    private fun page(web: WebView): String {
        val w = shadowOf(web)
        // The shadow records the last URL and extra headers given to loadUrl; replaying them with
        // OkHttp makes a real call to the local server, which must answer 200.
        val req = Request.Builder().url(w.lastLoadedUrl).apply { w.lastAdditionalHttpHeaders.forEach { (k, v) -> header(k, v) } }
        return OkHttpClient().newCall(req.build()).execute().use { assertEquals(200, it.code); it.body!!.string() }
    }

    @Test
    fun forumWebAppOpensFromTheAppStoreWithItsAllowList() {
        // The host gets a plugin named xom, and the store is then expected to show a node with
        // that content description.
        host.plugins += "xom"
        // The target returned here is handed to AppStoreButton, so the store talks to the host
        // rather than going through the account relay.
        val target = host.pointApp(app)
        val session = session()
        compose.setContent { AppStoreButton(session, target, mockMode = false) }
        compose.onNodeWithContentDescription("Chợ ứng dụng").performClick()
        waitOnMain(30_000) { compose.onAllNodesWithContentDescription("xom").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("xom").performClick()
        var web: WebView? = null
        // The WebView lives in a dialog window, not in the Compose tree, so each pass idles
        // Compose and then searches the latest dialog's decor view; 30_000 is the limit given to
        // waitOnMain.
        waitOnMain(30_000) { compose.waitForIdle(); web = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::webIn); web != null }
        assertEquals("${host.url}/app/xom", shadowOf(web).lastLoadedUrl)
        assertEquals("Bearer tok-1", shadowOf(web).lastAdditionalHttpHeaders["Authorization"])
        assertTrue(page(web!!).contains("<title>xom</title>"))
        assertTrue(web!!.webViewClient is HostXplayerWebViewClient)
    }

    @Test
    fun raceLeaderboardOpensOnTheOnlineMachineThroughTheCloud() {
        // Registering the host under device id may-1 makes the relay route forward
        // api/app/host/may-1/... to this host's URL.
        account.hosts["may-1"] = host
        val session = session()
        compose.setContent { BangXepHangDialog(session, "2025-01-02", HealthSend.BangXepHang.DuongDua, null, null) {} }
        var web: WebView? = null
        waitOnMain(30_000) { compose.waitForIdle(); web = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::webIn); web != null }
        // The URL is on the account server, not on host.url: it is the relay prefix for may-1,
        // then the app path, then the date given to the dialog.
        assertEquals("${account.url}/api/app/host/may-1/app/nhip-buoc?date=2025-01-02", shadowOf(web).lastLoadedUrl)
        assertTrue(page(web!!).contains("<title>nhip-buoc</title>"))
        assertTrue(web!!.webViewClient is HostXplayerWebViewClient)
    }
}
