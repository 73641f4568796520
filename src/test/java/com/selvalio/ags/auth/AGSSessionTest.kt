package com.selvalio.ags.auth

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.selvalio.ags.waitOnMain
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private val account = AccountServer()

    @Before fun setUp() {
        AndroidKeyStore.install()
        account.start()
        account.pointApp(app)
    }

    @After fun tearDown() = account.close()

    /** The browser: opens the page that signIn launches and gives the link that the page ends on. */
    private fun browse(session: AGSSession): Uri {
        session.signIn()
        waitOnMain { shadowOf(app).peekNextStartedActivity() != null }
        val page = shadowOf(app).nextStartedActivity.data.toString()
        OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { return Uri.parse(it.header("Location")) }
    }

    @Test fun signsInThroughTheBrowserLinkAndLandsBehindTheExpiryLock() {
        val session = AGSSession(app)
        val link = browse(session)
        assertEquals("ags://auth/callback", link.toString().substringBefore('?'))
        session.handleAuthCallback(link) // as MainActivity.handleAuthIntent hands the link on
        waitOnMain { session.user.value != null && !session.busy.value }
        assertTrue(session.isSignedIn())
        assertEquals(account.tokens.single(), session.bearerToken())
        assertTrue(session.isDaysLocked())
        assertFalse(session.canCallServer)
    }

    @Test fun refusesALinkWhoseStateIsNotThisSignIn() {
        val session = AGSSession(app)
        val link = browse(session)
        session.handleAuthCallback(Uri.parse(link.toString().replace(Regex("state=[^&]*"), "state=other")))
        waitOnMain { session.errorText.value != null }
        assertFalse(session.isSignedIn())
        assertTrue(account.tokens.isEmpty())
    }
}
