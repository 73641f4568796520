/*
 * Tests AGSSession against the AccountServer from stubs, or a bare MockWebServer for the device
 * lists. The browse helper plays the browser: it calls signIn, idles the main looper until
 * Robolectric records a started activity, fetches that activity's URL without following redirects,
 * and returns the Location header as the callback link. The sign-in tests pass that link to
 * handleAuthCallback and then poll, through waitOnMain, until the user is loaded and busy is
 * false. The keystore from stubs is installed before each test, ahead of any AGSSession the test
 * builds.
 */
package com.selvalio.ags.auth

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.waitOnMain
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer
import stubs.AndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class AGSSessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * JUnit runs this before each test body, so the keystore exists before the first AGSSession is
     * constructed in the test.
     */
    @Before fun keystore() = AndroidKeyStore.install()

    /**
     * commit writes synchronously, so the URL is already stored when the test builds its
     * AGSSession on the following line; the device-list test uses this in place of
     * AccountServer.pointApp.
     */
    private fun pointAt(url: String) = app.getSharedPreferences("ags.auth", Context.MODE_PRIVATE).edit()
        .putString(AGSAuthConfig.SERVER_URL_KEY, url).commit()

    /** The browser: opens the page that signIn launches and gives the link that the page ends on. */
    private fun browse(session: AGSSession): Uri {
        session.signIn()
        // signIn starts the browser activity through the main looper, so nothing is recorded until
        // it is idled; peekNextStartedActivity leaves the intent queued for the consuming
        // nextStartedActivity call below.
        waitOnMain { shadowOf(app).peekNextStartedActivity() != null }
        val page = shadowOf(app).nextStartedActivity.data.toString()
        // Redirects are turned off so the 3xx answer's Location, the app's callback link, comes
        // back instead of being fetched; use closes the response even though the function returns
        // from inside the block.
        OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { return Uri.parse(it.header("Location")) }
    }

    @Test fun signsInThroughTheBrowserLinkAndLandsBehindTheExpiryLock() {
        val account = AccountServer().apply { start(); pointApp(app) }
        val session = AGSSession(app)
        val link = browse(session)
        // Only the part before '?' is compared, because the query carries values that differ on
        // each sign-in.
        assertEquals("ags://auth/callback", link.toString().substringBefore('?'))
        assertEquals(link.scheme, AGSAuthConfig.callbackScheme(app))
        session.handleAuthCallback(link) // as MainActivity.handleAuthIntent hands the link on
        // Both conditions are needed: a loaded user alone could be seen while the session still
        // reports busy.
        waitOnMain { session.user.value != null && !session.busy.value }
        assertTrue(session.isSignedIn())
        // single() also asserts that exactly one token was issued for this sign-in.
        assertEquals(account.tokens.single(), session.bearerToken())
        // An account from AccountServer has no days left, so it is signed in yet locked, and
        // canCallServer is false.
        assertTrue(session.isDaysLocked())
        assertFalse(session.canCallServer)
        account.close()
    }

    @Test fun staysSigningInWhileASlowCodeExchangeOutlastsTheResumeGrace() {
        val account = AccountServer().apply { start(); pointApp(app) }
        val routes = account.server.dispatcher
        // The token exchange answers after 2 s, longer than the 300 ms the app waits after it resumes.
        account.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = routes.dispatch(request).apply {
                if (request.path == "/api/app/token") setHeadersDelay(2, TimeUnit.SECONDS)
            }
        }
        val session = AGSSession(app)
        val link = browse(session)
        session.handleAuthCallback(link) // the link lands (onNewIntent) ...
        session.noteAuthBrowserClosed()  // ... and the screen resumes (onResume)
        // idleFor runs main-looper work due within 400 ms of looper time, which covers the resume
        // grace; the 2 s reply is counted in real time and has not arrived yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(session.busy.value) // still signing in: a second sign-in cannot start over this one
        waitOnMain { session.user.value != null && !session.busy.value }
        assertTrue(session.isSignedIn())
        account.close()
    }

    @Test fun refusesALinkWhoseStateIsNotThisSignIn() {
        val account = AccountServer().apply { start(); pointApp(app) }
        val session = AGSSession(app)
        val link = browse(session)
        // Only the state value is replaced and the rest of the link is kept, so the refusal can
        // come only from the state check; the empty account.tokens below shows that no exchange
        // happened.
        session.handleAuthCallback(Uri.parse(link.toString().replace(Regex("state=[^&]*"), "state=other")))
        // Waits on errorText because a refused link never sets a user.
        waitOnMain { session.errorText.value != null }
        assertFalse(session.isSignedIn())
        assertTrue(account.tokens.isEmpty())
        account.close()
    }

    @Test
    fun signedInAccountOutOfDaysIsLocked() = runBlocking {
        val account = AccountServer().apply { start(); pointApp(app) }
        val s = AGSSession(app)
        assertFalse(s.isSignedIn())
        // The token is set directly on the session and added to account.tokens, which skips the
        // browser flow entirely.
        s.tokens.accessToken = "tok-1".also { account.tokens += it }
        s.refreshMe(force = true)
        assertTrue(s.isSignedIn())
        assertTrue(s.isDaysLocked())
        assertFalse(s.canCallServer)
        account.close()
    }

    @Test
    fun onlyAnAccountAllowedToUseTheAppIsLockedByItsDays() {
        val s = AGSSession(app)
        assertFalse(s.isDaysLocked())          // no user loaded yet
        // Of the three cases, only "expired" locks: a user without permission and one whose
        // days_ok is absent both stay unlocked.
        s.debugForcePersonalUser("noperm")
        assertFalse(s.isDaysLocked())
        s.debugForcePersonalUser("daysOkNull") // days_ok absent, 12 days left
        assertFalse(s.isDaysLocked())
        s.debugForcePersonalUser("expired")
        assertTrue(s.isDaysLocked())
    }

    @Test
    fun devicesOfTheAccountAsTheServerListsThem() {
        val server = MockWebServer().apply { start() }
        // The three queued replies are consumed in call order: this list, then an HTML page, then
        // a 500. The second device has no "name", only a padded "display" and an unknown "extra"
        // field.
        server.enqueue(MockResponse().setBody("""{"devices":[
            {"id":"d1","name":"Máy nhà","hostname":"nha","online":true,"os":"linux","agentVersion":"2.1",
             "endpoints":[{"url":"http://192.168.1.5:8080"}],"addrUpdatedAt":1700000000.5},
            {"id":"d2","display":" Văn phòng ","online":false,"extra":"bỏ qua"}]}"""))
        server.enqueue(MockResponse().setBody("<html></html>"))
        server.enqueue(MockResponse().setResponseCode(500))
        pointAt(server.url("/").toString())
        val s = AGSSession(app)
        val ds = s.cloudDevices(app)
        assertEquals("/api/app/devices", server.takeRequest().path)
        // The first title comes from "name"; the second is the "display" value with its spaces
        // trimmed, and the extra field does not break parsing.
        assertEquals(listOf("Máy nhà", "Văn phòng"), ds.map { it.title })
        assertEquals("http://192.168.1.5:8080", ds[0].endpoints!!.single().url)
        assertTrue(ds[0].online && !ds[1].online)
        // An HTML body with status 200 yields an empty list rather than an exception.
        assertEquals(emptyList<Any>(), s.cloudDevices(app))
        // The 500 reply, unlike the HTML one, makes trustedDevices throw.
        assertThrows(Exception::class.java) { s.trustedDevices(app) }
        server.shutdown()
    }
}
